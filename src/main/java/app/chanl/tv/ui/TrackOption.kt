package app.chanl.tv.ui

import androidx.media3.common.Tracks

/** One selectable track of a [Tracks.Group]. */
data class TrackOption(
    val group: Tracks.Group,
    val index: Int,      // index of this track within [group]
    val badge: String,   // the small tag
    val title: String,   // the label
    val sub: String,     // detail line
    val selected: Boolean,
) {
    /**
     * Read from the track's format on every access; null when the format declares no language.
     */
    val language: String? get() = group.getTrackFormat(index).language
}
