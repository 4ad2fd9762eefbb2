package app.chanl.tv.ui.skins

import androidx.media3.exoplayer.ExoPlayer
import app.chanl.tv.data.AppSettings
import app.chanl.tv.data.GuideChannel
import app.chanl.tv.streams.StreamResolver

/**
 * Everything a guide renders this instant: the channels, the highlight cursor, the preview
 * channel and its player, the current time [nowMs], plus the settings and resolver.
 */
class GuideSkinState(
    val channels: List<GuideChannel>,
    val selected: GuideChannel,
    /** The channel shown in the live preview. */
    val previewChannel: GuideChannel,
    val firstRow: Int,
    /** Current time the guide times against. */
    val nowMs: Long,
    val cursorMs: Long,
    val windowStart: Long,
    val settings: AppSettings,
    /** May be null. */
    val resolver: StreamResolver?,
    val previewActive: Boolean,
    /** The preview player. */
    val player: ExoPlayer,
    /** Resolves a feed's live URL, or null. */
    val liveUrl: suspend (feedId: String) -> String?,
)
