/*
 * Exercises the storage layer against Robolectric's SQLite and SharedPreferences. It covers
 * PingQueue's cap and ordering, Uploader deleting a batch only when the outcome counts as
 * delivered, and ConfigStore round trips. Each queue uses its own database name and is closed
 * after the test through closing.
 */
package expo.modules.tracker

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The queue, the uploader over it, and the stored config, on Robolectric's SQLite and prefs. */
@RunWith(RobolectricTestRunner::class)
class StoresTest {
  private val context = RuntimeEnvironment.getApplication()

  /**
   * Queues opened by the tests are closed in the After method so database handles do not outlive a
   * test.
   */
  private val closing = mutableListOf<PingQueue>()

  @After fun close() = closing.forEach { it.close() }

  private fun ping(atMs: Long) = Ping(1.0, 2.0, 5.0, atMs, null, null)

  @Test fun pingQueueKeepsNewestInsertsAndUploadsByFixTime() {
    // Five inserts into a cap of 3: eviction goes by insertion order, so 10 and 50 go even though
    // 50 is the newest fix time.
    val queue = PingQueue(context, "cap.db", cap = 3).also { closing += it }
    listOf(10L, 50L, 40L, 20L, 30L).forEach { queue.add(ping(it)) }
    assertEquals(3, queue.count())
    // The two first inserted (10, 50) are dropped; the rest come out by fix time.
    assertEquals(listOf(20L, 30L, 40L), queue.oldest(10).map { it.second.recordedAtMs })
    assertEquals(listOf(20L), queue.oldest(1).map { it.second.recordedAtMs })
  }

  private fun uploaderOver(queue: PingQueue, answer: () -> Pair<Int, String>): Uploader =
    Uploader(queue, object : PingSender {
      override fun send(pings: List<Ping>) = answer()
    })

  @Test fun uploaderDeletesOnlyADeliveredBatch() {
    val queue = PingQueue(context, "up.db").also { closing += it }
    var sent = 0
    // An empty queue gives Empty without calling the sender at all.
    assertEquals(UploadOutcome.Empty, uploaderOver(queue) { sent++; 200 to "" }.uploadOnce())
    assertEquals(0, sent)
    (1..150L).forEach { queue.add(ping(it)) }

    assertEquals(UploadOutcome.Failed("HTTP 500"), uploaderOver(queue) { 500 to "" }.uploadOnce())
    assertEquals(UploadOutcome.Failed("down"), uploaderOver(queue) { throw java.io.IOException("down") }.uploadOnce())
    // 401 maps to a Stop, yet it is not delivered, so the batch stays queued.
    assertFalse(uploaderOver(queue) { 401 to "" }.uploadOnce().delivered)
    assertEquals(150, queue.count())

    val ok = """{"data":{"accepted":100,"event_status":"live"}}"""
    assertEquals(UploadOutcome.Sent(100), uploaderOver(queue) { 200 to ok }.uploadOnce())
    // A batch is 100 pings, oldest fix time first, so 1..100 were deleted and 101..150 remain.
    assertEquals((101..150L).toList(), queue.oldest(100).map { it.second.recordedAtMs })
    // A finished runner's batch counts as delivered even with nothing accepted.
    uploaderOver(queue) { 200 to """{"data":{"participant_state":"finished"}}""" }.uploadOnce()
    assertEquals(0, queue.count())
  }

  @Test fun configStoreRoundTripAndSetMode() {
    val store = ConfigStore(context)
    // setMode with nothing stored is a no-op and creates no entry.
    store.setMode("idle")
    assertNull(store.load())
    val config = TrackerConfig("http://127.0.0.1:1/", "t", "City Marathon", 1234L, "armed")
    store.save(config)
    assertEquals(config, store.load())
    store.setMode("tracking")
    // A new ConfigStore reads the same tracker_config prefs, so the mode change was persisted
    // rather than held in the instance.
    assertEquals(config.copy(mode = "tracking"), ConfigStore(context).load())
    store.clear()
    assertNull(store.load())
  }
}
