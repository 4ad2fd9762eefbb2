package app.chanl.tv.data

/** The resolution tried first; [order] is the quality order handed to the stream ranking. */
enum class MaxQuality(val label: String, val order: List<Int>) {
    UHD("4K first", listOf(2160, 1080, 720, 576, 480, 360, 0)),
    FHD("1080p first", listOf(1080, 720, 2160, 576, 480, 360, 0)),
    HD("720p first", listOf(720, 1080, 576, 480, 360, 2160, 0)),
    SD("480p first", listOf(480, 576, 360, 720, 1080, 2160, 0)),
}
