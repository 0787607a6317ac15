package expo.modules.tracker

import org.json.JSONObject

/**
 * Tracking config. `toJson`/`fromJson` turn the whole thing into one string and back.
 *
 * [mode] defaults to `"tracking"`.
 */
data class TrackerConfig(
  val apiUrl: String,
  val token: String,
  val eventName: String,
  val autoCloseAtMs: Long,
  val mode: String = "tracking",
) {
  /**
   * Every field is written, including mode, so fromJson reads back the same config.
   */
  fun toJson(): String =
    JSONObject()
      .put("apiUrl", apiUrl)
      .put("token", token)
      .put("eventName", eventName)
      .put("autoCloseAtMs", autoCloseAtMs)
      .put("mode", mode)
      .toString()

  companion object {
    // getString and getLong throw JSONException when apiUrl, token, eventName or autoCloseAtMs is
    // missing; only mode may be absent.
    fun fromJson(s: String): TrackerConfig {
      val o = JSONObject(s)
      // `optString` with a default lets JSON without a "mode" key still parse, as "tracking".
      return TrackerConfig(
        apiUrl = o.getString("apiUrl"),
        token = o.getString("token"),
        eventName = o.getString("eventName"),
        autoCloseAtMs = o.getLong("autoCloseAtMs"),
        mode = o.optString("mode", "tracking"),
      )
    }
  }
}
