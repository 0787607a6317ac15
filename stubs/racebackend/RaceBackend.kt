// Stand-in for the race backend at the config's apiUrl, which cannot be had here: a small working
// server on the JDK's HTTP server, bound to 127.0.0.1 on a free port, serving only what the module
// calls. It knows one runner token and holds the event's and the runner's state, which the example
// and the tests set, and the pings it was sent.
package racebackend

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.time.Instant
import java.util.concurrent.CopyOnWriteArrayList
import org.json.JSONObject

class RaceBackend(@Volatile var token: String, private val eventId: String) : AutoCloseable {
  /** `scheduled`, `live`, `finished` or `results_published`. */
  @Volatile var eventStatus = "scheduled"

  /** The start time, set when the organizer fires the gun. */
  @Volatile var startAtMs: Long? = null

  /** `registered`, `running` or `finished`. */
  @Volatile var runnerState = "registered"

  /** The well-formed pings received, in the order they came. */
  val pings = CopyOnWriteArrayList<JSONObject>()

  private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)

  val url: String get() = "http://127.0.0.1:${server.address.port}"

  init {
    server.createContext("/runner/event") { ex -> if (authorized(ex)) event(ex) }
    server.createContext("/runner/pings") { ex -> if (authorized(ex)) receive(ex) }
    server.start()
  }

  /** The organizer fires the gun: the event is live from [atMs]. */
  fun fireGun(atMs: Long = System.currentTimeMillis()) {
    startAtMs = atMs
    eventStatus = "live"
  }

  private fun authorized(ex: HttpExchange): Boolean {
    if (ex.requestHeaders.getFirst("Authorization") == "Bearer $token") return true
    answer(ex, 401, JSONObject().put("error", "unauthorized"))
    return false
  }

  private fun event(ex: HttpExchange) {
    val data = JSONObject()
      .put("event_id", if (eventStatus == "results_published") JSONObject.NULL else eventId)
      .put("resume_at", startAtMs?.let { Instant.ofEpochMilli(it).toString() } ?: JSONObject.NULL)
    answer(ex, 200, JSONObject().put("data", data))
  }

  private fun receive(ex: HttpExchange) {
    val sent = JSONObject(ex.requestBody.bufferedReader().use { it.readText() }).getJSONArray("pings")
    val kept = (0 until sent.length()).mapNotNull { sent.optJSONObject(it) }.filter(::wellFormed)
    pings += kept
    val data = JSONObject()
      .put("accepted", kept.size)
      .put("event_status", eventStatus)
      .put("participant_state", runnerState)
    answer(ex, 200, JSONObject().put("data", data))
  }

  private fun wellFormed(p: JSONObject): Boolean = try {
    p.getDouble("lat") in -90.0..90.0 && p.getDouble("lng") in -180.0..180.0 &&
      p.getDouble("accuracy_m") >= 0 && Instant.parse(p.getString("recorded_at")) != null
  } catch (e: Exception) {
    false
  }

  private fun answer(ex: HttpExchange, status: Int, body: JSONObject) {
    val bytes = body.toString().toByteArray(Charsets.UTF_8)
    ex.responseHeaders.add("Content-Type", "application/json")
    ex.sendResponseHeaders(status, bytes.size.toLong())
    ex.responseBody.use { it.write(bytes) }
  }

  override fun close() = server.stop(0)
}
