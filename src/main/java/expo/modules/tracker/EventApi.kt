package expo.modules.tracker

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.time.Instant
import org.json.JSONObject

/** GET the runner's event. Returns its id and its start time in epoch ms, each null when absent. */
class EventApi(private val apiUrl: String, private val token: String) {
    fun fetch(): Pair<String?, Long?> {
        val url = URL(apiUrl.trimEnd('/') + "/runner/event")
        val conn = url.openConnection() as HttpURLConnection
        try {
            conn.connectTimeout = 15_000
            conn.readTimeout = 20_000
            conn.setRequestProperty("Authorization", "Bearer $token")
            val code = conn.responseCode
            // Outside 2xx nothing is known about the event, so the caller keeps waiting.
            if (code !in 200..299) throw IOException("HTTP $code")
            val body = conn.inputStream.bufferedReader().use { it.readText() }
            val data = JSONObject(body).getJSONObject("data")
            val eventId = if (data.isNull("event_id")) null else data.getString("event_id")
            val resumeAt = if (data.isNull("resume_at")) null
            else Instant.parse(data.getString("resume_at")).toEpochMilli()
            return eventId to resumeAt
        } finally {
            conn.disconnect()
        }
    }
}
