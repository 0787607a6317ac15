package expo.modules.tracker

import android.app.ActivityManager
import android.content.Context
import android.util.Log
import androidx.work.CoroutineWorker
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import java.util.concurrent.TimeUnit

/**
 * Watchdog. A periodic WorkManager job that acts as a second-layer keeper for the
 * foreground service: on every wake it checks whether a session is still active
 * (not turned off, not idle, not past the auto-close safety cap) and, if so and the
 * service is in fact gone, starts it again.
 *
 * Kept minimal and non-fatal: every policy path must fail safe.
 */
class Watchdog(context: Context, params: WorkerParameters) : CoroutineWorker(context, params) {

  override suspend fun doWork(): Result {
    ensureRunning(applicationContext)
    // Always reports success.
    return Result.success()
  }

  companion object {
    private const val NAME = "mlt-tracker-watchdog"
    /**
     * WorkManager does not run periodic work more often than every 15 minutes, so this is the
     * shortest gap between wakes.
     */
    private const val PERIOD_MIN = 15L

    fun schedule(context: Context) {
      val work = PeriodicWorkRequest.Builder(Watchdog::class.java, PERIOD_MIN, TimeUnit.MINUTES).build()
      // KEEP leaves an already scheduled job untouched, so calling schedule again never restarts
      // its period or queues a second copy.
      WorkManager.getInstance(context).enqueueUniquePeriodicWork(
        NAME,
        ExistingPeriodicWorkPolicy.KEEP,
        work,
      )
    }

    fun cancel(context: Context) {
      WorkManager.getInstance(context).cancelUniqueWork(NAME)
    }

    /** Restart the foreground service if a session is active and it isn't running. */
    fun ensureRunning(context: Context) {
      val config = ConfigStore(context).load() ?: return // turned off → nothing to do
      if (config.mode == "idle") return // session ended → a late wake must not revive it
      if (System.currentTimeMillis() > config.autoCloseAtMs) return // safety cap reached

      // Check whether the foreground service is already alive.
      val manager = context.getSystemService(ActivityManager::class.java)
      // Since Android 8 this call returns only the app's own services, which is enough to find
      // TrackingService here.
      @Suppress("DEPRECATION")
      val running = manager.getRunningServices(Int.MAX_VALUE).any {
        // Compared by class name because the service entries carry only a ComponentName.
        it.service.className == TrackingService::class.java.name
      }
      if (running) return

      try {
        TrackingService.start(context)
      } catch (e: Exception) {
        // Log and let the next wake retry.
        Log.w("MltTracker", "watchdog could not start the service (will retry)", e)
      }
    }
  }
}
