package app.chanl.tv.streams

// One resolved YouTube format: a playable URL plus what we know about its stream.
data class YtFormat(
    val itag: Int,
    val url: String,
    val mime: String,          // e.g. video/mp4; codecs="avc1.640028"
    val codec: String,         // e.g. avc1.640028 / vp09.00.40.08 / mp4a.40.2 (audio)
    val bitrate: Int,          // bits per second
    val width: Int = 0,
    val height: Int = 0,
    val fps: Int = 0,
    val init: String = "",     // initialization range "start-end" (empty for non-DASH)
    val index: String = "",    // indexRange, the sidx atom(s) of the media segments
    val sampleRate: Int = 0,   // audio
    val channels: Int = 0,
    val lang: String = "",    // language code (e.g. "en", "es-419"), may be empty
)
