package app.chanl.tv.streams

/** A coarse stream codec classification. */
enum class Codec { HEVC, H264, AV1, OTHER }
