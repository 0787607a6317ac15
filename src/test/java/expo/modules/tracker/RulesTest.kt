/*
 * Checks the pure rules with no Android or network involved: how PingResponse maps a status code
 * and body, RaceStats distance and pace, UploadPolicy backoff and cadence, and ArmPolicy decisions
 * and poll delays.
 */
package expo.modules.tracker

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

/** The pure rules the jobs rest on: response mapping, stats, upload and arm policies. */
class RulesTest {
  /**
   * Wraps a data object in the envelope that a 200 response carries.
   */
  private fun ok(data: String) = PingResponse.outcome(200, """{"data":$data}""")

  @Test fun pingResponseMapsStatusAndBody() {
    assertEquals(UploadOutcome.Sent(3), ok("""{"accepted":3,"event_status":"live","participant_state":"running"}"""))
    assertEquals(UploadOutcome.Drain(2), ok("""{"accepted":2,"event_status":"finished"}"""))
    assertEquals(UploadOutcome.Stop("race_over", 1), ok("""{"accepted":1,"event_status":"results_published"}"""))
    // A finished participant wins over a finished event.
    assertEquals(UploadOutcome.Stop("finished", 0), ok("""{"event_status":"finished","participant_state":"finished"}"""))
    // A 200 without data is a failure, not a stop; 409 maps to race_over and 401 to signed_out,
    // each with nothing accepted.
    assertEquals(UploadOutcome.Failed("bad response"), PingResponse.outcome(200, "{}"))
    assertEquals(UploadOutcome.Stop("race_over", 0), PingResponse.outcome(409, ""))
    assertEquals(UploadOutcome.Stop("signed_out", 0), PingResponse.outcome(401, ""))
    assertEquals(UploadOutcome.RateLimited, PingResponse.outcome(429, ""))
    assertEquals(UploadOutcome.Failed("HTTP 503"), PingResponse.outcome(503, ""))
  }

  private fun ping(lat: Double, atMs: Long, accuracyM: Double = 5.0) =
    Ping(lat, 0.0, accuracyM, atMs, null, null)

  @Test fun raceStatsDistanceSkipsInaccurateFixes() {
    val stats = RaceStats(startDistanceM = 1000.0)
    stats.add(ping(0.0, 0))
    // The third fix is measured from the first: 0.001° is about 111.19 m, added to the 1000 m
    // start.
    stats.add(ping(5.0, 1_000, accuracyM = 31.0)) // skipped, and not the next fix's origin
    stats.add(ping(0.001, 2_000))
    assertEquals(1111.19, stats.distanceM, 0.01)
  }

  @Test fun raceStatsPaceOverTheWindow() {
    val stats = RaceStats()
    assertNull(stats.paceSecPerKm(0))
    stats.add(ping(0.0, 0))
    stats.add(ping(0.0009, 30_000))
    stats.add(ping(0.0018, 60_000))
    // About 200 m in 60 s.
    assertEquals(299.8, stats.paceSecPerKm(60_000)!!, 0.1)
    // Latest fix over 60 s old: no pace.
    assertNull(stats.paceSecPerKm(121_000))
    val still = RaceStats()
    still.add(ping(0.0, 0))
    still.add(ping(0.0, 30_000))
    // With no distance moved, pace is null rather than infinite.
    assertNull(still.paceSecPerKm(30_000))
  }

  @Test fun uploadPolicyBackoffAndLowBattery() {
    // Backoff is 2^n seconds for attempt n, capped at 60 s from attempt 6 on.
    assertEquals(listOf(2_000L, 4_000L, 32_000L, 60_000L, 60_000L), listOf(1, 2, 5, 6, 20).map(UploadPolicy::backoffMs))
    // Battery counts as low only below 20% and not charging, which slows uploads to 30 s; -1
    // counts as not low.
    assertEquals(30_000L, UploadPolicy.cadenceMs(19, false))
    assertEquals(5_000L, UploadPolicy.cadenceMs(19, true))
    assertEquals(5_000L, UploadPolicy.cadenceMs(20, false))
    assertEquals(5_000L, UploadPolicy.cadenceMs(-1, false))
  }

  @Test fun armPolicyDecidesAndPolls() {
    val now = System.currentTimeMillis()
    assertEquals(ArmDecision.Stop("race_over"), ArmPolicy.decide(null, now - 1_000))
    assertEquals(ArmDecision.Wait, ArmPolicy.decide("e1", null))
    assertEquals(ArmDecision.Wait, ArmPolicy.decide("e1", now + 60_000))
    assertEquals(ArmDecision.Start, ArmPolicy.decide("e1", now - 1_000))
    // Polling slows to 60 s at 10% and returns to 15 s while charging.
    assertEquals(60_000L, ArmPolicy.pollMs(10, false))
    assertEquals(15_000L, ArmPolicy.pollMs(10, true))
  }
}
