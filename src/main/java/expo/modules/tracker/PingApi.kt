/*
 * Sends one batch of pings as a single JSON POST with a bearer token. It returns the raw status
 * code and body text and leaves their meaning to the caller.
 */
package expo.modules.tracker

import java.net.HttpURLConnection
import java.net.URL

/** POST pings to the runner endpoint. Returns the HTTP status and raw body. */
class PingApi(private val apiUrl: String, private val token: String) : PingSender {
    override fun send(pings: List<Ping>): Pair<Int, String> {
        // trimEnd drops any trailing slashes on the base URL, so the path joins without a double
        // slash.
        val url = URL(apiUrl.trimEnd('/') + "/runner/pings")
        val conn = url.openConnection() as HttpURLConnection
        try {
            conn.requestMethod = "POST"
            conn.connectTimeout = 15_000
            conn.readTimeout = 20_000
            conn.doOutput = true
            conn.setRequestProperty("Content-Type", "application/json")
            conn.setRequestProperty("Authorization", "Bearer $token")
            conn.outputStream.use { it.write(Ping.batchJson(pings).toByteArray(Charsets.UTF_8)) }

            val code = conn.responseCode
            // Non-2xx bodies come from errorStream, which can be null; in that case the body falls
            // back to an empty string.
            val stream = if (code in 200..299) conn.inputStream else conn.errorStream
            val body = stream?.bufferedReader()?.use { it.readText() } ?: ""
            return code to body
        } finally {
            // disconnect runs on every exit path. Thrown IO errors still propagate to the caller.
            conn.disconnect()
        }
    }
}
