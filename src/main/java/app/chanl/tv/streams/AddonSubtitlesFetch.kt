package app.chanl.tv.streams

import kotlinx.serialization.decodeFromString

internal suspend fun addonSubtitlesFetch(
    addon: InstalledAddon,
    type: String,
    path: String,
    resolver: StreamResolver,
): List<ExternalSubtitle> {
    val url = "${addon.base}/subtitles/$type/$path"
    val response: SubtitleResponse = resolver.json.decodeFromString(Addons.get(url, resolver.timeoutMs))
    // Entries without an http URL are dropped, so the url!! below cannot fail.
    return response.subtitles
        .filter { it.url?.startsWith("http") == true }
        .map { ExternalSubtitle(url = it.url!!, language = it.lang.languageFromPlugin() ?: it.lang ?: "", source = addon.name) }
}
