package expo.modules.tracker

/**
 * Durable, capped FIFO of pings awaiting upload.
 */
interface PingStore {
    /**
     * On overflow the oldest pings are dropped, not the new one.
     */
    fun add(ping: Ping)

    /** The oldest [limit] queued pings, each paired with its storage id. */
    fun oldest(limit: Int): List<Pair<Long, Ping>>

    /** Remove queued pings by storage id. */
    fun delete(ids: List<Long>)

    fun count(): Int

    fun clear()
}
