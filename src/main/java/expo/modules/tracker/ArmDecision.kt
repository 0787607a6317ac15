package expo.modules.tracker

/**
 * What one poll of the event concluded while armed.
 */
sealed class ArmDecision {
  /** The start time is given and reached: track now. */
  object Start : ArmDecision()

  /** No start yet: poll again later. */
  object Wait : ArmDecision()

  /** The event is gone; [reason] is the stop reason. */
  data class Stop(val reason: String) : ArmDecision()
}
