package expo.modules.tracker

/**
 * What one upload attempt concluded.
 */
sealed class UploadOutcome {
  /** This attempt got through to the server — the queue's oldest batch may be drained.
   *  False for a failed send, a rate-limit, or an empty (no-op) call. */
  open val delivered: Boolean get() = false

  /** The server stopped the run. */
  data class Stop(val reason: String, val accepted: Int) : UploadOutcome() {
    // Delivered when anything was accepted, or when the stop reason is `finished`.
    override val delivered: Boolean get() = accepted > 0 || reason == "finished"
  }

  /** The batch was sent; [accepted] is the number accepted. */
  data class Sent(val accepted: Int) : UploadOutcome() { override val delivered = true }

  /** Rate-limited. */
  object RateLimited : UploadOutcome() {
    /**
     * A plain object would otherwise print as its class name plus a hash; a fixed name keeps log
     * output stable.
     */
    override fun toString(): String = "RateLimited"
  }

  /** A successful drain. */
  data class Drain(val accepted: Int) : UploadOutcome() { override val delivered = true }

  /** The send failed; [why] describes the error. The batch stays in the queue. */
  data class Failed(val why: String) : UploadOutcome()

  /** The queue was empty — nothing sent. */
  object Empty : UploadOutcome() {
    /**
     * Fixed name for the same reason as RateLimited.
     */
    override fun toString(): String = "Empty"
  }
}
