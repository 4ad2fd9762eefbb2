package app.chanl.tv.streams

/** One addon's streams for one title, normalized with the addon's name and rank. */
internal suspend fun StreamResolver.FetchStreams(addon: InstalledAddon, type: String, id: String): List<Stream> {
    // Base B, type movie, id tt1 gives B/stream/movie/tt1.json.
    val url = "${addon.base}/stream/$type/$id.json"
    val body = fetch(url, timeoutMs)
    // Decode errors throw here; PendingFetch reports them as failed arrivals.
    return json.decodeFromString(StreamResponse.serializer(), body)
        .streams.map { StreamParser.normalize(it, addon.name, addon.rank) }
}
