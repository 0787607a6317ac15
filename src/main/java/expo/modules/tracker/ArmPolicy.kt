package expo.modules.tracker

/** Pure functions for the armed state: when to start tracking and how often to poll the event. */
object ArmPolicy {
  /** Poll delay when battery is normal / charging. */
  private const val POLL_MS = 15_000L

  /** Poll delay in [UploadPolicy]'s low-battery mode. */
  private const val LOW_BATTERY_POLL_MS = 60_000L

  fun decide(eventId: String?, resumeAt: Long?): ArmDecision = when {
    eventId == null -> ArmDecision.Stop("race_over")
    resumeAt != null && System.currentTimeMillis() >= resumeAt -> ArmDecision.Start
    else -> ArmDecision.Wait
  }

  fun pollMs(batteryPct: Int, charging: Boolean): Long =
    if (UploadPolicy.isLowBattery(batteryPct, charging)) LOW_BATTERY_POLL_MS else POLL_MS
}
