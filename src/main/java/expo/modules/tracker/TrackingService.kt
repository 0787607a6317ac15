package expo.modules.tracker

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ServiceInfo
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.location.Location
import android.net.ConnectivityManager
import android.net.Network
import android.os.BatteryManager
import android.os.Build
import android.os.Handler
import android.os.HandlerThread
import android.os.IBinder
import android.os.SystemClock
import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat

/**
 * Foreground service that owns the whole tracker: GPS → ping queue → batched
 * upload. Android also routes START_STICKY restarts here, which is why the
 * config is persisted and the whole machine is rebuilt from it in onStartCommand.
 */
class TrackingService : Service(), SensorEventListener {
  private lateinit var worker: HandlerThread
  private lateinit var handler: Handler
  private lateinit var queue: PingQueue
  private lateinit var statsStore: StatsStore
  private var config: TrackerConfig? = null
  private var uploader: Uploader? = null
  private var location: LocationSource? = null
  private var networkCallback: ConnectivityManager.NetworkCallback? = null
  private var stats = RaceStats()
  private var failures = 0
  private var draining = false
  @Volatile private var pressureHpa: Double? = null
  // Token for the single pending tick, so scheduling a new one replaces it.
  private val tick = Any()

  override fun onBind(intent: Intent?): IBinder? = null

  override fun onCreate() {
    super.onCreate()
    worker = HandlerThread("tracker").apply { start() }
    handler = Handler(worker.looper)
    queue = PingQueue(this)
    statsStore = StatsStore(this)
  }

  override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
    if (intent?.action == ACTION_STOP) {
      // Teardown is posted so it runs on the worker thread, after any work already queued there.
      handler.post { finish(intent.getStringExtra(EXTRA_REASON) ?: "stopped") }
      return START_NOT_STICKY
    }
    val store = ConfigStore(this)
    val cfg = store.load()
    if (cfg == null || cfg.mode == "idle") {
      // Nothing to do: satisfy the foreground obligation and leave.
      quitBeforeStarting(cfg)
      return START_NOT_STICKY
    }
    // Past autoCloseAtMs the session is over. If we had no config loaded yet,
    // the first thing we do must be a legal startForeground — which
    // quitBeforeStarting guarantees.
    if (System.currentTimeMillis() > cfg.autoCloseAtMs) {
      // A running machine ends through finish, like every other session end, so it gets its last
      // upload and an idle status.
      if (config != null) {
        handler.post { finish("auto_close") }
        return START_NOT_STICKY
      }
      // Persisting idle means later restarts take the early idle exit instead of re-arming.
      store.setMode("idle")
      Watchdog.cancel(this)
      quitBeforeStarting(cfg)
      return START_NOT_STICKY
    }
    // Promote first, always: startForegroundService obliges us to call
    // startForeground within five seconds, even when we're about to stop.
    startInForeground(config ?: cfg)
    Watchdog.schedule(this)
    // Repeated start commands, such as restarts from the watchdog, refresh the foreground
    // notification but never build a second machine.
    if (config == null) {
      config = cfg
      handler.post {
        // The armed machine idles until the start; otherwise track right away.
        if (cfg.mode == "armed") startArmed() else startTracking()
      }
    }
    return START_STICKY
  }

  /**
   * Leave with a startForegroundService obligation possibly outstanding:
   * promote briefly when nothing is running yet, then tear down in the same
   * callback.
   */
  private fun quitBeforeStarting(cfg: TrackerConfig?) {
    // When nothing is running yet, the service must still reach startForeground once before
    // stopping. The placeholder config only feeds the notification text.
    if (config == null) {
      startInForeground(
        cfg
          ?: TrackerConfig(eventName = "", apiUrl = "", token = "", autoCloseAtMs = 0, mode = "idle"),
      )
      ServiceCompat.stopForeground(this, ServiceCompat.STOP_FOREGROUND_REMOVE)
    }
    stopSelf()
  }

  /**
   * Pre-start machine: polls the event until the policy says start or stop.
   * No fixes and no uploads while armed.
   */
  private fun startArmed() {
    TrackerState.update { it.copy(mode = "armed", queued = queue.count(), stopReason = null) }
    registerNetworkCallback()
    schedule(::armTick, 0)
  }

  internal fun armTick() {
    val cfg = config ?: return
    if (System.currentTimeMillis() > cfg.autoCloseAtMs) return finish("auto_close")
    val decision = try {
      val (eventId, resumeAt) = EventApi(cfg.apiUrl, cfg.token).fetch()
      ArmPolicy.decide(eventId, resumeAt)
    } catch (e: Exception) {
      ArmDecision.Wait // network or API error: keep waiting
    }
    when (decision) {
      ArmDecision.Start -> {
        // Switching mode here makes the notification, and the network callback, treat the session
        // as tracking.
        config = cfg.copy(mode = "tracking")
        startTracking()
      }
      is ArmDecision.Stop -> finish(decision.reason)
      ArmDecision.Wait -> {
        val (pct, charging) = battery()
        schedule(::armTick, ArmPolicy.pollMs(pct, charging))
      }
    }
  }

  private fun startTracking() {
    val cfg = config ?: return
    // Persisted so a START_STICKY restart resumes tracking directly instead of arming again.
    ConfigStore(this).setMode("tracking")
    startInForeground(cfg)
    // Distance is restored from statsStore, so a restarted service continues the running total.
    stats = RaceStats(statsStore.load())
    uploader = Uploader(queue, PingApi(cfg.apiUrl, cfg.token))

    val sensors = getSystemService(SENSOR_SERVICE) as SensorManager
    sensors.getDefaultSensor(Sensor.TYPE_PRESSURE)
      ?.let { sensors.registerListener(this, it, SensorManager.SENSOR_DELAY_NORMAL) }

    location = LocationSource(this) { fix -> handler.post { onFix(fix) } }
      .also { it.start(worker.looper) }
    TrackerState.update {
      it.copy(mode = "tracking", queued = queue.count(), stopReason = null, distanceM = stats.distanceM)
    }
    registerNetworkCallback()
    val (pct, charging) = battery()
    schedule(::uploadTick, UploadPolicy.cadenceMs(pct, charging))
  }

  private fun onFix(fix: Location) {
    val cfg = config ?: return
    // Once draining, GPS is off and any late fixes are ignored.
    if (draining) return
    if (System.currentTimeMillis() > cfg.autoCloseAtMs) return finish("auto_close")
    val ping = Ping(
      lat = fix.latitude,
      lng = fix.longitude,
      accuracyM = fix.accuracy.toDouble(),
      recordedAtMs = fix.time,
      altitudeM = if (fix.hasAltitude()) fix.altitude else null,
      pressureHpa = pressureHpa,
    )
    queue.add(ping)
    stats.add(ping)
    // Saved after every fix so that a restart loses no distance.
    statsStore.save(stats.distanceM)
    TrackerState.update {
      it.copy(
        queued = queue.count(),
        lastFixAt = fix.time,
        lastAccuracyM = ping.accuracyM,
        distanceM = stats.distanceM,
        paceSecPerKm = stats.paceSecPerKm(System.currentTimeMillis()),
      )
    }
  }

  internal fun uploadTick() {
    val uploader = uploader ?: return
    var outcome: UploadOutcome = uploader.uploadOnce()
    // Keep sending back to back while a large backlog remains.
    while ((outcome is UploadOutcome.Sent || outcome is UploadOutcome.Drain) &&
      queue.count() >= UploadPolicy.MAX_BATCH
    ) {
      outcome = uploader.uploadOnce()
    }
    val (pct, charging) = battery()
    val cadenceMs: Long
    when (outcome) {
      is UploadOutcome.Sent, UploadOutcome.Empty -> {
        // Empty while draining means the backlog left after Drain has now been fully sent.
        if (outcome == UploadOutcome.Empty && draining) return finish("race_over")
        failures = 0
        if (outcome is UploadOutcome.Sent) {
          TrackerState.update { it.copy(lastUploadAt = System.currentTimeMillis()) }
        }
        cadenceMs = UploadPolicy.cadenceMs(pct, charging)
      }
      is UploadOutcome.Drain -> {
        failures = 0
        TrackerState.update { it.copy(lastUploadAt = System.currentTimeMillis()) }
        // Only the first Drain stops GPS. Later Drain outcomes just keep uploading.
        if (!draining) {
          draining = true
          location?.stop() // GPS off; the upload timer keeps running
          location = null
        }
        // If Drain left nothing queued, end now. Otherwise keep uploading on the normal cadence
        // until a later tick returns Empty.
        if (queue.count() == 0) return finish("race_over")
        cadenceMs = UploadPolicy.cadenceMs(pct, charging)
      }
      is UploadOutcome.Stop -> return finish(outcome.reason)
      // A fixed 60 s wait that leaves failures untouched, so rate limiting never grows the
      // backoff.
      UploadOutcome.RateLimited -> cadenceMs = 60_000L
      is UploadOutcome.Failed -> cadenceMs = UploadPolicy.backoffMs(++failures)
    }
    TrackerState.update { it.copy(queued = queue.count()) }
    schedule(::uploadTick, cadenceMs)
  }

  private fun schedule(next: () -> Unit, delayMs: Long) {
    // The tick token marks both armTick and uploadTick, so this cancels whichever is pending.
    // Armed and tracking ticks therefore never run side by side. Handler delays use uptime, which
    // stops in deep sleep, so a wait can stretch while the device sleeps.
    handler.removeCallbacksAndMessages(tick)
    handler.postAtTime({ next() }, tick, SystemClock.uptimeMillis() + delayMs)
  }

  /** Runs the current tick again as soon as the default network comes back. */
  private fun registerNetworkCallback() {
    // startArmed and then startTracking both call this, and the guard keeps it to one
    // registration.
    if (networkCallback != null) return
    val callback = object : ConnectivityManager.NetworkCallback() {
      override fun onAvailable(n: Network) {
        // onAvailable arrives on a ConnectivityManager thread. Posting keeps config, failures and
        // scheduling on the worker thread.
        handler.post {
          TrackerState.update { it.copy(online = true) }
          val cfg = config ?: return@post
          // A returning network restarts the backoff and runs the current tick at once.
          failures = 0
          when {
            cfg.mode == "armed" -> schedule(::armTick, 0)
            uploader != null -> schedule(::uploadTick, 0)
          }
        }
      }

      override fun onLost(n: Network) {
        TrackerState.update { it.copy(online = false) }
      }
    }
    getSystemService(ConnectivityManager::class.java).registerDefaultNetworkCallback(callback)
    networkCallback = callback
  }

  private fun finish(reason: String) {
    // "signed_out"/"left" drop the stored config entirely; every other reason
    // just returns to idle.
    if (reason == "signed_out" || reason == "left") ConfigStore(this).clear()
    else ConfigStore(this).setMode("idle")
    Watchdog.cancel(this)
    if (config == null) {
      stopSelf()
      return
    }
    location?.stop()
    location = null
    (getSystemService(SENSOR_SERVICE) as SensorManager).unregisterListener(this)
    networkCallback?.let { getSystemService(ConnectivityManager::class.java).unregisterNetworkCallback(it) }
    networkCallback = null
    // Drops every pending tick and posted fix before the last send, so nothing queued runs after
    // teardown.
    handler.removeCallbacksAndMessages(null)
    // Runs on the worker thread, because every caller of finish is already on the handler.
    if (reason !in NO_LAST_UPLOAD) uploader?.uploadOnce() // best-effort last send; never retried
    if (reason in CLEAR_ON_END) queue.clear()
    config = null
    uploader = null
    draining = false
    stats = RaceStats()
    TrackerState.update { it.copy(mode = "idle", queued = queue.count(), stopReason = reason) }
    ServiceCompat.stopForeground(this, ServiceCompat.STOP_FOREGROUND_REMOVE)
    stopSelf()
  }

  override fun onDestroy() {
    location?.stop()
    (getSystemService(SENSOR_SERVICE) as SensorManager).unregisterListener(this)
    networkCallback?.let { getSystemService(ConnectivityManager::class.java).unregisterNetworkCallback(it) }
    // quitSafely still runs messages that are already due, then stops the looper.
    worker.quitSafely()
    super.onDestroy()
  }

  // Latest barometric pressure, attached to each ping.
  override fun onSensorChanged(event: SensorEvent) {
    // For TYPE_PRESSURE the first value is in hPa. The field is volatile because sensor callbacks
    // and the worker thread both touch it.
    pressureHpa = event.values.firstOrNull()?.toDouble()
  }

  override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) = Unit

  private fun battery(): Pair<Int, Boolean> {
    val intent = registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED))
      ?: return -1 to false
    val level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1)
    val scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1)
    // For example, level 45 with scale 50 gives 90. A missing or zero scale yields -1.
    val pct = if (level >= 0 && scale > 0) level * 100 / scale else -1
    val status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1)
    // A full battery counts as charging, so the policies treat a plugged-in full device like a
    // charging one.
    val charging = status == BatteryManager.BATTERY_STATUS_CHARGING ||
      status == BatteryManager.BATTERY_STATUS_FULL
    return pct to charging
  }

  private fun startInForeground(cfg: TrackerConfig) {
    val manager = getSystemService(NotificationManager::class.java)
    manager.createNotificationChannel(
      NotificationChannel(CHANNEL, "Race tracking", NotificationManager.IMPORTANCE_LOW),
    )
    val open = packageManager.getLaunchIntentForPackage(packageName)?.let {
      PendingIntent.getActivity(this, 0, it, PendingIntent.FLAG_IMMUTABLE)
    }
    val notification = NotificationCompat.Builder(this, CHANNEL)
      .setSmallIcon(android.R.drawable.ic_menu_mylocation)
      .setContentTitle(
        if (cfg.mode == "armed") "Waiting for the start — ${cfg.eventName}"
        else "Tracking — ${cfg.eventName}",
      )
      .setContentText(
        if (cfg.mode == "armed") "Tracking starts by itself when the organizer fires the gun."
        else "Your position is shared with the race while it is live.",
      )
      .setOngoing(true)
      .setContentIntent(open)
      .build()
    ServiceCompat.startForeground(
      this,
      NOTIFICATION_ID,
      notification,
      if (Build.VERSION.SDK_INT >= 29) ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION else 0,
    )
  }

  companion object {
    const val ACTION_STOP = "expo.modules.tracker.STOP"
    const val EXTRA_REASON = "reason"
    private const val CHANNEL = "tracking"
    private const val NOTIFICATION_ID = 42
    private val NO_LAST_UPLOAD = setOf("race_over", "signed_out", "left")
    // Reasons after which the unsent queue is dropped.
    private val CLEAR_ON_END = setOf("race_over", "left")

    fun start(context: Context) {
      context.startForegroundService(Intent(context, TrackingService::class.java))
    }

    fun stop(context: Context, reason: String) {
      context.startService(
        Intent(context, TrackingService::class.java)
          .setAction(ACTION_STOP)
          .putExtra(EXTRA_REASON, reason),
      )
    }
  }
}
