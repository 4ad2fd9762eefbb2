package app.chanl.tv.ui

import androidx.media3.exoplayer.ExoPlayer

/** Player together with its stall count and startup description. */
data class NetInfo(val player: ExoPlayer, val stalls: Int, val startup: String?)
