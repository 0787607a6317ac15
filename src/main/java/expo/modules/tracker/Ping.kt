/*
 * Serializes one GPS fix into the upload JSON shape. toJson writes snake_case keys and a UTC
 * ISO-8601 timestamp, and omits the altitude and pressure keys when they are null. batchJson wraps
 * a list of fixes in a "pings" array.
 */
package expo.modules.tracker

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import org.json.JSONArray
import org.json.JSONObject

/** One GPS fix as it is uploaded. */
data class Ping(
    val lat: Double,
    val lng: Double,
    val accuracyM: Double,
    val recordedAtMs: Long,
    val altitudeM: Double?,
    val pressureHpa: Double?
) {
    fun toJson(): JSONObject = JSONObject().apply {
        put("lat", lat)
        put("lng", lng)
        put("accuracy_m", accuracyM)
        put("recorded_at", iso(recordedAtMs))
        if (altitudeM != null) put("altitude_m", altitudeM)
        if (pressureHpa != null) put("pressure_hpa", pressureHpa)
    }

    companion object {
        fun batchJson(pings: List<Ping>): String = JSONObject()
            .put("pings", JSONArray().also { arr -> pings.forEach { arr.put(it.toJson()) } })
            .toString()

        /**
         * A new formatter is built on each call and pinned to UTC and Locale.US, so the output
         * never depends on the device's zone or locale; for example, 0 ms gives
         * 1970-01-01T00:00:00.000Z.
         */
        fun iso(ms: Long): String = SimpleDateFormat(
            "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US
        ).apply { timeZone = TimeZone.getTimeZone("UTC") }.format(Date(ms))
    }
}
