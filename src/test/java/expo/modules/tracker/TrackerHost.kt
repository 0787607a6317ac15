package expo.modules.tracker

import android.Manifest
import android.app.ActivityManager
import android.content.ComponentName
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.os.SystemClock
import androidx.work.Configuration
import androidx.work.WorkManager
import androidx.work.impl.WorkManagerImpl
import expo.modules.kotlin.ModuleHost
import java.time.Duration
import java.time.Instant
import java.util.concurrent.CopyOnWriteArrayList
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowLooper
import racebackend.RaceBackend

/**
 * Plays the hosts' part for the example and the tests: Android through Robolectric (service
 * intents, GPS fixes, the clock, running services, the location permission), Expo through its
 * stand-in, and the race backend through its stand-in.
 */
class TrackerHost(onStatus: (Map<String, Any?>) -> Unit = {}) : AutoCloseable {
  val app = RuntimeEnvironment.getApplication()
  val backend = RaceBackend(TOKEN, "city-marathon-2026")
  /** The bodies of the `onStatus` events JS received. */
  val events = CopyOnWriteArrayList<Map<String, Any?>>()
  val module = ModuleHost(TrackerModule(), app) { _, body ->
    events += body
    onStatus(body)
  }
  var service: ServiceController<TrackingService>? = null
    private set
  private var startId = 0

  init {
    // WorkManager keeps its instance in statics that outlive each test's application.
    listOf("sDelegatedInstance", "sDefaultInstance").forEach {
      WorkManagerImpl::class.java.getDeclaredField(it).apply { isAccessible = true }.set(null, null)
    }
    WorkManager.initialize(app, Configuration.Builder().build())
    shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
  }

  fun config(autoCloseAt: Instant = Instant.now().plus(Duration.ofHours(3))) = mapOf(
    "apiUrl" to backend.url,
    "token" to TOKEN,
    "eventName" to "City Marathon",
    "autoCloseAt" to autoCloseAt.toString(),
  )

  /** Delivers each intent the app started to the service as Android would, then lets it work. */
  fun deliver() {
    while (true) {
      val intent = shadowOf(app).nextStartedService ?: return
      val controller = service
        ?: Robolectric.buildService(TrackingService::class.java, intent).create().also {
          service = it
          running(true)
        }
      controller.withIntent(intent).startCommand(0, ++startId)
      advance(0)
    }
  }

  /** Android destroys the service, as when it stopped itself or its process died. */
  fun kill() {
    service?.destroy()
    service = null
    running(false)
  }

  private fun running(yes: Boolean) {
    val services = if (!yes) emptyList() else listOf(
      ActivityManager.RunningServiceInfo().apply {
        service = ComponentName(app, TrackingService::class.java)
      },
    )
    shadowOf(app.getSystemService(ActivityManager::class.java)).setServices(services)
  }

  /**
   * Moves the clock on by [ms] and runs what the service's worker has due by then; a service that
   * stopped itself is destroyed.
   */
  fun advance(ms: Long) {
    ShadowLooper.idleMainLooper(ms, java.util.concurrent.TimeUnit.MILLISECONDS)
    worker()?.let { shadowOf(it).idle() }
    if (service?.let { shadowOf(it.get()).isStoppedBySelf } == true) kill()
  }

  private fun worker(): Looper? =
    ShadowLooper.getAllLoopers().lastOrNull { it.thread.name == "tracker" && it.thread.isAlive }

  /** A GPS fix, delivered as the location provider would. */
  fun fix(lat: Double, lng: Double, accuracyM: Float, timeMs: Long) {
    val location = Location(LocationManager.GPS_PROVIDER).apply {
      latitude = lat
      longitude = lng
      accuracy = accuracyM
      time = timeMs
      elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
    }
    shadowOf(app.getSystemService(LocationManager::class.java)).simulateLocation(location)
    advance(0)
  }

  fun status() = module.call("getStatus") as Map<*, *>

  override fun close() {
    kill()
    backend.close()
  }

  companion object {
    const val TOKEN = "runner-token-1"
  }
}
