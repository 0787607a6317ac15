/*
 * Turns an upload's status and body into an UploadOutcome. 2xx bodies are parsed for race state,
 * 409 and 401 stop with zero accepted, and 429 reports rate limiting. Any other status fails with
 * the code in its message.
 */
package expo.modules.tracker

import org.json.JSONObject

/**
 * Maps an upload response to an [UploadOutcome]. Pure + synchronous, so it
 * is unit-testable without HTTP.
 */
object PingResponse {
    fun outcome(status: Int, body: String): UploadOutcome = when {
        status in 200..299 -> parseOk(body)
        status == 409 -> UploadOutcome.Stop("race_over", 0)
        status == 401 -> UploadOutcome.Stop("signed_out", 0)
        status == 429 -> UploadOutcome.RateLimited
        else -> UploadOutcome.Failed("HTTP $status")
    }

    /**
     * Reads data.accepted, defaulting to 0. participant_state "finished" is checked first, so a
     * finished runner in a finished event gets Stop rather than Drain. Any parse error, such as a
     * missing data object, becomes Failed.
     */
    private fun parseOk(body: String): UploadOutcome = try {
        val data = JSONObject(body).getJSONObject("data")
        val accepted = data.optInt("accepted", 0)
        when {
            data.optString("participant_state") == "finished" ->
                UploadOutcome.Stop("finished", accepted)
            data.optString("event_status") == "finished" ->
                UploadOutcome.Drain(accepted)
            data.optString("event_status") == "results_published" ->
                UploadOutcome.Stop("race_over", accepted)
            else -> UploadOutcome.Sent(accepted)
        }
    } catch (e: Exception) {
        UploadOutcome.Failed("bad response")
    }
}
