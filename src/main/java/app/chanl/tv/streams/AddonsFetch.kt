package app.chanl.tv.streams

/** Fetches a URL through [Addons.get], bounded by the given timeout. */
internal class AddonsFetch(private val addons: Addons) : suspend (String, Long) -> String {
    /**
     * Adds no timeout of its own; timeoutMs only passes through to Addons.get.
     */
    override suspend fun invoke(url: String, timeoutMs: Long): String = addons.get(url, timeoutMs)
}
