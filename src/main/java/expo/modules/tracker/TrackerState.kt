package expo.modules.tracker

import java.util.concurrent.CopyOnWriteArrayList

/**
 * App-scoped, in-memory tracker state, starting out as "idle". See [Status].
 */
object TrackerState {
  data class Status(
    val mode: String,
    val queued: Int,
    val lastFixAt: Long?,
    val lastUploadAt: Long?,
    val stopReason: String?,
    /** cumulative distance in metres. */
    val distanceM: Double = 0.0,
    val paceSecPerKm: Double? = null,
    val lastAccuracyM: Double? = null,
    /** connectivity, or null when unknown. */
    val online: Boolean? = null,
  )

  @Volatile
  var status: Status = Status("idle", 0, null, null, null)
    private set

  /**
   * A copy-on-write list lets listeners subscribe or unsubscribe while a notification is
   * iterating.
   */
  private val listeners = CopyOnWriteArrayList<(Status) -> Unit>()

  // synchronized so concurrent updates can't lose each other's changes; listeners are notified afterwards.
  fun update(change: (Status) -> Status) {
    synchronized(this) {
      status = change(status)
    }
    // Listeners run outside the lock and re-read status, so they may see a later update than this
    // one.
    listeners.forEach { l -> l(status) }
  }

  /** @return an unsubscribe function. */
  fun listen(l: (Status) -> Unit): () -> Unit {
    listeners.add(l)
    return { listeners.remove(l) }
  }
}
