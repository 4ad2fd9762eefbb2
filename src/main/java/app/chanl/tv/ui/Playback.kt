package app.chanl.tv.ui

import app.chanl.tv.streams.Stream

/** What the player is currently doing. */
sealed interface Playback {
    /**
     * Sealed, so a when over these states is exhaustive without an else branch.
     */
    data object Idle : Playback                          // nothing loaded
    data object Finding : Playback                       // looking for a stream
    data object Live : Playback
    data class Playing(val stream: Stream) : Playback   // playing, with what's playing
    data class Bumpers(val height: Int) : Playback
    data class Failed(val reason: String) : Playback
}
