package expo.modules.tracker

/**
 * Sends one batch per call: the oldest pings in the store.
 *
 * Deletion is only ever of the sent batch and only on `delivered`. Whatever fails stays for
 * the next call.
 */
class Uploader(
  private val store: PingStore,
  private val sender: PingSender,
) {
  // One batch per call, never looping; a failed batch stays queued for the next call.
  fun uploadOnce(): UploadOutcome {
    val batch = store.oldest(UploadPolicy.MAX_BATCH)
    // An empty store never reaches the sender.
    if (batch.isEmpty()) return UploadOutcome.Empty

    val outcome = try {
      // Only the payloads are sent; the ids are kept for deletion.
      val (status, body) = sender.send(batch.map { it.second })
      PingResponse.outcome(status, body)
    } catch (e: Exception) {
      // Any exception becomes Failed, which is not delivered, so the batch stays queued.
      UploadOutcome.Failed(e.message ?: e.javaClass.simpleName)
    }

    // Delete the sent batch only when the attempt reached the server.
    if (outcome.delivered) store.delete(batch.map { it.first })
    return outcome
  }
}
