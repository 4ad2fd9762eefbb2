package app.chanl.tv.data

import kotlinx.serialization.Serializable

/** Ad-break settings of a channel; absent fields fall back to the defaults below. */
@Serializable
data class ChannelBreaks(
    val enabled: Boolean = true,
    val fit: BreakFit = BreakFit(),
    val tv: TvBreaks = TvBreaks(),
)
