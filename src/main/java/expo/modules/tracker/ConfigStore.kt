package expo.modules.tracker

import android.content.Context

/**
 * Tiny prefs holder for the tracking config, kept whole as one string.
 */
class ConfigStore(context: Context) {
    private val prefs = context.applicationContext
        .getSharedPreferences("tracker_config", Context.MODE_PRIVATE)

    /** The stored config, or null when none is stored. */
    fun load(): TrackerConfig? = prefs.getString(KEY, null)?.let { TrackerConfig.fromJson(it) }

    fun save(config: TrackerConfig) {
        prefs.edit().putString(KEY, config.toJson()).apply()
    }

    /** Stores the same config with [mode]; with nothing stored, nothing is done. */
    fun setMode(mode: String) {
        load()?.let { save(it.copy(mode = mode)) }
    }

    fun clear() {
        prefs.edit().remove(KEY).apply()
    }

    private companion object {
        const val KEY = "config"
    }
}
