package expo.modules.tracker

/**
 * Uploads a batch of pings in order. Returns the HTTP status and the raw
 * response body.
 */
interface PingSender {
    /**
     * Status and body are raw. PingResponse.outcome maps them to an outcome.
     */
    fun send(pings: List<Ping>): Pair<Int, String>
}
