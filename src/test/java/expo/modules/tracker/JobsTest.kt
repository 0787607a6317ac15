/*
 * Runs each job end to end under Robolectric. A test arms or starts tracking through TrackerHost's
 * module, feeds GPS fixes and clock steps, then checks three things: the pings the local
 * RaceBackend received, the getStatus map, and the config ConfigStore holds. runFixes and start
 * share the fixes counter and nextFixAt, so later fixes in a test keep moving north in place and
 * forward in time. TrackerHost owns the service lifecycle: deliver runs started intents, advance
 * runs due work and destroys a self-stopped service, and kill mimics process death.
 */
package expo.modules.tracker

import android.net.ConnectivityManager
import expo.modules.kotlin.exception.CodedException
import java.time.Instant
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetwork

/** One test a job, through TrackerModule, TrackingService and Watchdog against the backend stand-in. */
@RunWith(RobolectricTestRunner::class)
class JobsTest {
  private val host = TrackerHost()
  private val backend = host.backend
  /**
   * Fix timestamps start at the wall clock and step 3 s per fix; lastFixAt checks compare against
   * this value.
   */
  private var nextFixAt = System.currentTimeMillis()
  private var fixes = 0

  @After fun close() = host.close()

  /** [n] fixes 3 s apart, each about 11 m north of the last. */
  private fun runFixes(n: Int) = repeat(n) {
    // 0.0001° of latitude is about 11.1 m, so n fixes cover about (n−1)×11.1 m; the counter is
    // never reset within a test, so a second run continues from the last latitude.
    host.fix(52.0 + fixes++ * 0.0001, 13.0, 5f, nextFixAt)
    nextFixAt += 3_000
    host.advance(3_000)
  }

  private fun start() {
    // The gun is fired before startTracking so the backend's ping responses report event_status
    // live.
    backend.fireGun()
    host.module.call("startTracking", host.config())
    host.deliver()
  }

  private fun stored() = ConfigStore(host.app).load()

  @Test fun armWaitsForTheGunThenTracks() {
    host.module.call("arm", host.config())
    host.deliver()
    assertEquals("armed", host.status()["mode"])
    // 15 s is ArmPolicy's poll delay when battery is not low; with no start time yet the poll
    // gives Wait and the stored mode stays armed.
    host.advance(15_000)
    assertEquals("armed", stored()?.mode)

    backend.fireGun()
    // The next poll sees resume_at at or before now, so ArmPolicy.decide gives Start; the test
    // expects tracking both in the status and in the stored mode.
    host.advance(15_000)
    assertEquals("tracking", host.status()["mode"])
    assertEquals("tracking", stored()?.mode)
    runFixes(2)
    assertEquals(2, backend.pings.size)
  }

  @Test fun armIsRefusedForARaceAlreadyOverAndStopsWhenTheEventIsGone() {
    val over = host.config(autoCloseAt = Instant.now().minusSeconds(60))
    assertEquals("this race is already over", assertThrows(CodedException::class.java) { host.module.call("arm", over) }.message)
    // An autoCloseAt that Instant cannot parse is rejected too, and after both refusals nothing
    // has been stored.
    assertThrows(CodedException::class.java) { host.module.call("arm", host.config() + ("autoCloseAt" to "tomorrow")) }
    assertNull(stored())

    host.module.call("arm", host.config())
    host.deliver()
    // With results_published the backend answers event_id null, which ArmPolicy.decide turns into
    // Stop race_over on the next 15 s poll.
    backend.eventStatus = "results_published"
    host.advance(15_000)
    assertEquals("race_over", host.status()["stopReason"])
    assertNull(host.service)
  }

  @Test fun startTrackingUploadsFixesAndKeepsStats() {
    start()
    runFixes(4)
    val status = host.status()
    assertEquals("tracking", status["mode"])
    assertEquals(4, backend.pings.size)
    assertEquals(0, status["queued"])
    // nextFixAt was already stepped 3 s past the last fix, hence the subtraction.
    assertEquals(nextFixAt - 3_000, status["lastFixAt"])
    assertNotNull(status["lastUploadAt"])
    assertEquals(5.0, status["lastAccuracyM"])
    // Four fixes give three steps of about 11.12 m, about 33.4 m, spanning 9 s, so pace is 9 s /
    // 0.0334 km, about 270 s/km.
    assertEquals(33.4, status["distanceM"] as Double, 0.1)
    assertEquals(270.0, status["paceSecPerKm"] as Double, 1.0)
  }

  @Test fun finishedRunnerStopsTheSession() {
    start()
    backend.runnerState = "finished"
    runFixes(2)
    assertEquals("finished", host.status()["stopReason"])
    assertEquals("idle", stored()?.mode)
    assertNull(host.service)
  }

  @Test fun finishedEventDrainsTheBacklogThenEndsAsRaceOver() {
    // A backlog left queued by an earlier session.
    PingQueue(host.app).use { queue -> repeat(120) { queue.add(Ping(52.0, 13.0, 5.0, nextFixAt - it, null, null)) } }
    start()
    backend.eventStatus = "finished"
    // 5 s is the upload cadence when battery is not low. One cadence sends a batch of 100, and the
    // response reports the event finished. The expected Drain outcome switches GPS off while the
    // mode stays tracking.
    host.advance(5_000)
    // The first batch drains and turns GPS off; the rest of the backlog follows.
    assertEquals(100, backend.pings.size)
    assertEquals("tracking", host.status()["mode"])
    host.fix(52.0, 13.0, 5f, nextFixAt) // GPS is off: not queued
    host.advance(5_000)
    // The second cadence sends the last 20 queued pings; the test expects the emptied queue to end
    // the session as race_over.
    assertEquals(120, backend.pings.size)
    assertEquals("race_over", host.status()["stopReason"])
    assertEquals(0, host.status()["queued"])
  }

  @Test fun revokedTokenSignsOutAndForgetsTheConfig() {
    start()
    // The backend now answers 401 to the old token; the test expects signed_out and the config
    // removed, with the fixes left in the queue.
    backend.token = "revoked"
    runFixes(2)
    assertEquals("signed_out", host.status()["stopReason"])
    assertNull(stored())
    assertTrue((host.status()["queued"] as Int) > 0)
  }

  @Test fun failedUploadKeepsTheBatchQueued() {
    start()
    // With the server stopped each upload fails, so all three fixes stay queued and tracking goes
    // on.
    backend.close()
    runFixes(3)
    assertEquals("tracking", host.status()["mode"])
    assertEquals(3, host.status()["queued"])
  }

  @Test fun networkBackUploadsAtOnce() {
    start()
    host.fix(52.0, 13.0, 5f, nextFixAt)
    val connectivity = shadowOf(host.app.getSystemService(ConnectivityManager::class.java))
    // Robolectric's shadow lets the test invoke the registered network callbacks directly; after
    // advance(0) the queued fix is expected uploaded without waiting for the 5 s cadence.
    connectivity.networkCallbacks.forEach { it.onAvailable(ShadowNetwork.newInstance(1)) }
    host.advance(0)
    assertEquals(1, backend.pings.size)
    assertEquals(true, host.status()["online"])
  }

  @Test fun autoCloseEndsTheSessionAndNothingRevivesIt() {
    host.module.call("arm", host.config(autoCloseAt = Instant.now().plusMillis(500)))
    host.deliver()
    // The deadline comes from Instant.now, so real time is slept past it instead of only stepping
    // the looper.
    Thread.sleep(600)
    host.advance(15_000)
    assertEquals("auto_close", host.status()["stopReason"])
    assertEquals("idle", stored()?.mode)
    // Neither the watchdog nor a fresh start intent may revive a session ended by auto_close: the
    // service must stay absent afterwards.
    Watchdog.ensureRunning(host.app)
    TrackingService.start(host.app) // a late restart
    host.deliver()
    assertNull(host.service)
    assertEquals("auto_close", host.status()["stopReason"])
  }

  @Test fun stopTrackingSendsOrDropsTheQueueByReason() {
    start()
    host.fix(52.0, 13.0, 5f, nextFixAt)
    // With stopped the queued fix is expected to be sent before going idle; the second round with
    // race_over expects it dropped, so the backend count stays 1.
    host.module.call("stopTracking", "stopped")
    host.deliver()
    assertEquals(1, backend.pings.size)
    assertEquals("idle", host.status()["mode"])
    assertEquals("stopped", host.status()["stopReason"])

    start()
    host.fix(52.0, 13.0, 5f, nextFixAt)
    host.module.call("stopTracking", "race_over")
    host.deliver()
    assertEquals(1, backend.pings.size)
    assertEquals(0, host.status()["queued"])
  }

  @Test fun leaveClearsEverything() {
    start()
    backend.close()
    runFixes(2)
    host.module.call("leave")
    host.deliver()
    assertNull(stored())
    // leave is expected to reset the stored distance to 0.0 as well as clearing the config, the
    // queue and the service.
    assertEquals(0.0, StatsStore(host.app).load(), 0.0)
    assertEquals(0, host.status()["queued"])
    assertEquals("left", host.status()["stopReason"])
    assertNull(host.service)
  }

  @Test fun onStatusEventsOnlyWhileObserving() {
    host.module.startObserving()
    start()
    runFixes(1)
    // While observing, the last onStatus body equals a fresh getStatus; after stopObserving no
    // further event arrives.
    assertEquals(host.status(), host.events.last())
    host.module.stopObserving()
    val seen = host.events.size
    runFixes(1)
    assertEquals(seen, host.events.size)
  }

  @Test fun restartedServiceGoesOnFromTheStoredConfig() {
    start()
    runFixes(3)
    val distance = host.status()["distanceM"] as Double
    host.kill() // the process dies
    TrackingService.start(host.app) // Android restarts the sticky service
    host.deliver()
    assertEquals("tracking", host.status()["mode"])
    assertEquals(distance, host.status()["distanceM"] as Double, 0.01)
    runFixes(2)
    // Two new fixes are expected to add only one 11.1 m step, so the first fix after the restart
    // adds no distance. The distance from before the kill is expected back from storage.
    assertEquals(distance + 11.1, host.status()["distanceM"] as Double, 0.1)
  }

  @Test fun watchdogIsScheduledCancelledAndRestartsTheService() {
    val work = androidx.work.WorkManager.getInstance(host.app)
    fun watchdog() = work.getWorkInfosForUniqueWork("mlt-tracker-watchdog").get()
    start()
    val scheduled = watchdog().map { it.id }
    // A second schedule keeps the existing unique work, so the id list is unchanged; stopTracking
    // is expected to leave every entry finished.
    Watchdog.schedule(host.app) // kept, not queued twice
    assertEquals(1, scheduled.size)
    assertEquals(scheduled, watchdog().map { it.id })
    host.module.call("stopTracking", "stopped")
    host.deliver()
    assertTrue(watchdog().all { it.state.isFinished })

    start()
    host.kill()
    // The service died without finishing: the watchdog's next run brings it back.
    work.cancelUniqueWork("mlt-tracker-watchdog").result.get()
    Watchdog.schedule(host.app)
    val until = System.currentTimeMillis() + 10_000
    while (host.service == null && System.currentTimeMillis() < until) {
      Thread.sleep(50)
      host.advance(0)
      host.deliver()
    }
    assertEquals("tracking", host.status()["mode"])
    assertNotNull(host.service)
  }
}
