package app.chanl.tv.data

import android.content.Context
import java.time.Duration
import java.time.Instant
import kotlinx.serialization.json.Json

/** Loads the guide blob from the bundled sample asset. */
object GuideRepository {
    /**
     * Keys the data classes don't declare are skipped instead of failing the decode.
     */
    private val json = Json { ignoreUnknownKeys = true }

    /** Sample blob shipped with the app, its airings moved by whole days from [GuideData.generatedAt] to today. */
    fun loadSample(context: Context): GuideData =
        context.assets.open("sample_guide.json").bufferedReader().use { json.decodeFromString<GuideData>(it.readText()) }.let { g ->
            val days = Duration.ofDays(Duration.between(Instant.parse(g.generatedAt), Instant.now()).toDays())
            fun move(t: String) = Instant.parse(t).plus(days).toString()
            g.copy(channels = g.channels.map { ch -> ch.copy(entries = ch.entries.map { it.copy(start = move(it.start), end = move(it.end)) }) })
        }
}
