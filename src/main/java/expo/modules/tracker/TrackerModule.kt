package expo.modules.tracker

import expo.modules.kotlin.exception.CodedException
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition
import java.time.Instant

/**
 * Exposes the background tracker to JS: arming, starting and stopping
 * TrackingService, leaving the race and reading the current status.
 */
class TrackerModule : Module() {
    /**
     * Holds the function returned by TrackerState.listen while JS observes onStatus, and is null
     * when no listener is registered.
     */
    private var unlisten: (() -> Unit)? = null

    override fun definition() = ModuleDefinition {
        Name("Tracker")
        Events("onStatus")

        OnStartObserving {
            // Each status change is sent as an onStatus event, in the same map shape that
            // getStatus returns.
            unlisten = TrackerState.listen { s -> sendEvent("onStatus", statusMap(s)) }
        }

        OnStopObserving {
            unlisten?.invoke()
            // Resetting to null means a second stop call does nothing, so the same unlisten
            // function is never invoked twice.
            unlisten = null
        }

        AsyncFunction("arm") { config: Map<String, Any?> ->
            val ctx = appContext.reactContext ?: throw CodedException("the app is not ready")
            val parsed = parseConfig(config, "armed")
            // This check runs before anything is stored, so an autoCloseAt already in the past
            // throws and leaves the saved config and stats untouched.
            if (System.currentTimeMillis() > parsed.autoCloseAtMs) {
                throw CodedException("this race is already over")
            }
            ConfigStore(ctx).save(parsed)
            StatsStore(ctx).clear()
            TrackingService.start(ctx)
        }

        AsyncFunction("startTracking") { config: Map<String, Any?> ->
            val ctx = appContext.reactContext ?: throw CodedException("the app is not ready")
            // Unlike arm, this does not compare autoCloseAt with the current time, so the config
            // is saved with mode "tracking" whatever its close time.
            ConfigStore(ctx).save(parseConfig(config, "tracking"))
            StatsStore(ctx).clear()
            TrackingService.start(ctx)
        }

        // If no React context exists, this returns quietly instead of throwing like the other
        // functions.
        AsyncFunction("stopTracking") { reason: String ->
            val ctx = appContext.reactContext ?: return@AsyncFunction
            TrackingService.stop(ctx, reason)
        }

        AsyncFunction("leave") {
            val ctx = appContext.reactContext ?: throw CodedException("the app is not ready")
            ConfigStore(ctx).clear()
            // The queue is opened with use, so it is closed after clearing even if clear throws.
            PingQueue(ctx).use { it.clear() }
            StatsStore(ctx).clear()
            TrackingService.stop(ctx, "left")
        }

        // This is a synchronous Function that reads the current TrackerState.status directly.
        Function("getStatus") { statusMap(TrackerState.status) }
    }

    private fun statusMap(s: TrackerState.Status): Map<String, Any?> = mapOf(
        "mode" to s.mode,
        "queued" to s.queued,
        "lastFixAt" to s.lastFixAt,
        "lastUploadAt" to s.lastUploadAt,
        "stopReason" to s.stopReason,
        "distanceM" to s.distanceM,
        "paceSecPerKm" to s.paceSecPerKm,
        "lastAccuracyM" to s.lastAccuracyM,
        "online" to s.online,
    )

    private fun parseConfig(config: Map<String, Any?>, mode: String): TrackerConfig {
        // A missing or non-string value is reported the same way as a malformed time.
        val autoCloseMs = try {
            Instant.parse(config["autoCloseAt"] as String).toEpochMilli()
        } catch (e: Exception) {
            throw CodedException("autoCloseAt must be an RFC 3339 time")
        }
        // These casts sit outside the try, so a missing or non-string apiUrl, token or eventName
        // throws a cast exception, not the CodedException above.
        val apiUrl = config["apiUrl"] as String
        val token = config["token"] as String
        val eventName = config["eventName"] as String
        // The mode comes from the caller: "armed" from arm and "tracking" from startTracking.
        return TrackerConfig(apiUrl, token, eventName, autoCloseMs, mode)
    }
}
