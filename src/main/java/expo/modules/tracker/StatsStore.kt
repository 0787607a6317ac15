/*
 * Persists a single distance value in private shared preferences; load returns 0.0 when the key is
 * absent.
 */
package expo.modules.tracker

import android.content.Context

/**
 * Tiny prefs holder for the accumulated race distance.
 */
class StatsStore(context: Context) {
    private val prefs = context.applicationContext
        .getSharedPreferences("tracker_stats", Context.MODE_PRIVATE)

    fun load(): Double = prefs.getFloat(KEY, 0f).toDouble()

    /**
     * apply writes asynchronously, so save returns before the value reaches disk.
     */
    fun save(distanceM: Double) {
        prefs.edit().putFloat(KEY, distanceM.toFloat()).apply()
    }

    fun clear() {
        prefs.edit().remove(KEY).apply()
    }

    private companion object {
        const val KEY = "distanceM"
    }
}
