package app.chanl.tv.data

import android.content.Context
import kotlinx.serialization.json.Json

/** Loads the guide blob from the bundled sample asset. */
object GuideRepository {
    /**
     * Keys the data classes don't declare are skipped instead of failing the decode.
     */
    private val json = Json { ignoreUnknownKeys = true }

    /** Sample blob shipped with the app. */
    fun loadSample(context: Context): GuideData =
        context.assets.open("sample_guide.json").bufferedReader().use { json.decodeFromString<GuideData>(it.readText()) }
}
