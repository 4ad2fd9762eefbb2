package app.chanl.tv.ui.skins

import app.chanl.tv.data.GuideChannel
import app.chanl.tv.data.GuideEntry

/** Everything a banner renders this instant. */
class BannerState(
    val channel: GuideChannel,
    val entry: GuideEntry?,
    /** Current time the banner times against. */
    val nowMs: Long,
    /** Audio language, if any. */
    val language: String?,
)
