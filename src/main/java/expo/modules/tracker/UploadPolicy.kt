package expo.modules.tracker

/** Constants and pure functions for queue cap, batch size, back-off and the low-battery mode. */
object UploadPolicy {
  /** Maximum pings per upload batch. */
  const val MAX_BATCH = 100

  /** Queue cap: 24h of fixes at 3s. */
  const val QUEUE_CAP = 28_800

  /** Fix cadence: 3s. */
  const val FIX_INTERVAL_MS = 3_000L

  /** Base delay between batches when battery is normal / charging. */
  private const val NORMAL_MS = 5_000L

  /** Base delay between batches in the low-battery mode (unplugged <20%). */
  private const val LOW_BATTERY_MS = 30_000L

  /** Low-battery threshold: unplugged and below this percent. */
  private const val LOW_BATTERY_PCT = 20

  /** Exponential back-off ceiling. */
  private const val MAX_BACKOFF_MS = 60_000L

  /** The upload cadence — a pure function of battery. Low-battery ⇒ upload less often. */
  fun cadenceMs(batteryPct: Int, charging: Boolean): Long =
    if (isLowBattery(batteryPct, charging)) LOW_BATTERY_MS else NORMAL_MS

  /** Exponential back-off for consecutive `failures` (1-based): 2,4,8,16,32 s, then capped at
   *  [MAX_BACKOFF_MS]. */
  fun backoffMs(failures: Int): Long =
    minOf(1000L shl failures.coerceIn(1, 6), MAX_BACKOFF_MS)

  /** Low-battery mode applies only while unplugged and below [LOW_BATTERY_PCT]. */
  fun isLowBattery(batteryPct: Int, charging: Boolean): Boolean =
    !charging && batteryPct >= 0 && batteryPct < LOW_BATTERY_PCT
}
