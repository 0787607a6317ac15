/*
 * Keeps pings in one SQLite table so they survive until they are uploaded. add inserts a ping and
 * then trims the table to the newest cap rows by id. oldest reads a batch back in recorded-time
 * order, paired with row ids, and delete removes rows by those ids. Every public method is
 * synchronized on the instance, so a trim cannot interleave with a read or delete from another
 * thread.
 */
package expo.modules.tracker

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

/**
 * Durable local queue of pings awaiting upload. Capped FIFO-by-age so an
 * 8-hour race at ~1Hz (~28.8k pings) can never grow the database without
 * bound — on overflow the oldest pings are dropped, newest kept.
 */
class PingQueue(
    context: Context,
    name: String = "tracker.db",
    private val cap: Int = UploadPolicy.QUEUE_CAP
) : SQLiteOpenHelper(context.applicationContext, name, null, 1), PingStore {

    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL(
            """CREATE TABLE pings (
           id INTEGER PRIMARY KEY AUTOINCREMENT,
           lat REAL NOT NULL, lng REAL NOT NULL, accuracy_m REAL NOT NULL,
           recorded_at INTEGER NOT NULL, altitude_m REAL, pressure_hpa REAL)"""
        )
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {}

    @Synchronized
    override fun add(ping: Ping) {
        val db = writableDatabase
        val values = ContentValues().apply {
            put("lat", ping.lat)
            put("lng", ping.lng)
            put("accuracy_m", ping.accuracyM)
            put("recorded_at", ping.recordedAtMs)
            // A null altitude or pressure is stored as SQL NULL, which matches the nullable
            // columns that oldest checks with isNull.
            put("altitude_m", ping.altitudeM)
            put("pressure_hpa", ping.pressureHpa)
        }
        // The trim below runs after every insert and keeps the highest cap ids; with cap 3 and ids
        // 1 to 4 present, only id 1 is deleted.
        db.insert("pings", null, values)
        // Enforce cap: drop the oldest beyond it.
        db.execSQL(
            "DELETE FROM pings WHERE id NOT IN " +
                "(SELECT id FROM pings ORDER BY id DESC LIMIT $cap)"
        )
    }

    @Synchronized
    override fun oldest(limit: Int): List<Pair<Long, Ping>> {
        // Rows come back in time order, with id breaking ties between equal timestamps, which is a
        // different order from the id-based cap. limit is bound as a query parameter.
        val cursor = readableDatabase.rawQuery(
            "SELECT id, lat, lng, accuracy_m, recorded_at, altitude_m, pressure_hpa " +
                "FROM pings ORDER BY recorded_at, id LIMIT ?",
            arrayOf(limit.toString())
        )
        // use closes the cursor even though the return happens inside the block.
        cursor.use {
            val out = mutableListOf<Pair<Long, Ping>>()
            while (it.moveToNext()) {
                out.add(
                    it.getLong(0) to Ping(
                        lat = it.getDouble(1),
                        lng = it.getDouble(2),
                        accuracyM = it.getDouble(3),
                        recordedAtMs = it.getLong(4),
                        altitudeM = if (it.isNull(5)) null else it.getDouble(5),
                        pressureHpa = if (it.isNull(6)) null else it.getDouble(6)
                    )
                )
            }
            return out
        }
    }

    @Synchronized
    override fun delete(ids: List<Long>) {
        if (ids.isEmpty()) return
        // The ids are Longs, so the joined IN list holds only digits, minus signs and commas.
        writableDatabase.execSQL("DELETE FROM pings WHERE id IN (${ids.joinToString(",")})")
    }

    @Synchronized
    override fun count(): Int {
        readableDatabase.rawQuery("SELECT count(*) FROM pings", null).use {
            // count(*) always yields exactly one row, so moveToFirst needs no check.
            it.moveToFirst()
            return it.getInt(0)
        }
    }

    @Synchronized
    override fun clear() {
        // With AUTOINCREMENT, ids keep rising after a clear, so newer rows still get higher ids
        // for the cap.
        writableDatabase.execSQL("DELETE FROM pings")
    }
}
