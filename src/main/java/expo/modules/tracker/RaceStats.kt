package expo.modules.tracker

import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * Native accumulator for live race stats. Distance comes from every GPS fix
 * (haversine); pace is a moving average over a 90s lookback window.
 */
class RaceStats(startDistanceM: Double = 0.0) {
    var distanceM: Double = startDistanceM
        private set

    private var last: Ping? = null
    private val recent = ArrayDeque<Pair<Long, Double>>() // (recordedAtMs, distanceM)

    fun add(p: Ping) {
        // Fixes above 30 m accuracy are skipped entirely. They add no distance, no pace sample,
        // and do not become `last`.
        if (p.accuracyM > MAX_ACCURACY_M) return
        last?.let { distanceM += haversineM(it.lat, it.lng, p.lat, p.lng) }
        last = p
        recent.addLast(p.recordedAtMs to distanceM)
        val cutoff = p.recordedAtMs - LOOKBACK_MS
        // At least one sample always survives, even if it is older than the window.
        while (recent.size > 1 && recent.first().first < cutoff) recent.removeFirst()
    }

    /**
     * Moving-average pace (sec/km) over the lookback window, or null with fewer
     * than two fixes, a latest fix older than 60s, or below 1 m movement.
     */
    fun paceSecPerKm(now: Long): Double? {
        val cutoff = now - LOOKBACK_MS
        // The window is filtered again against `now`, which may be well after the last fix.
        val inWindow = recent.filter { it.first >= cutoff }
        if (inWindow.size < 2) return null
        val first = inWindow.first()
        val latest = inWindow.last()
        // A latest fix more than 60s before `now` is stale, so no pace is reported.
        if (now - latest.first > MAX_FIX_AGE_MS) return null
        val dM = latest.second - first.second
        if (dM < 1.0) return null
        // Example: 60 s over 200 m gives 60 / 0.2 = 300 s/km.
        return (latest.first - first.first) / 1000.0 / (dM / 1000.0)
    }

    private companion object {
        const val MAX_ACCURACY_M = 30.0
        const val MAX_FIX_AGE_MS = 60_000L
        const val LOOKBACK_MS = 90_000L

        /** Great-circle distance in meters. */
        fun haversineM(lat1: Double, lng1: Double, lat2: Double, lng2: Double): Double {
            // Mean Earth radius in metres.
            val r = 6_371_000.0
            val dLat = Math.toRadians(lat2 - lat1)
            val dLng = Math.toRadians(lng2 - lng1)
            val a = sin(dLat / 2).pow(2) +
                cos(Math.toRadians(lat1)) * cos(Math.toRadians(lat2)) *
                sin(dLng / 2).pow(2)
            return 2 * r * asin(sqrt(a))
        }
    }
}
