package app.chanl.tv.ui

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.media3.common.C
import androidx.media3.common.Format
import androidx.media3.common.MimeTypes
import androidx.media3.common.TrackSelectionOverride
import androidx.media3.common.Tracks
import androidx.media3.exoplayer.ExoPlayer
import java.util.Locale

val SheetWidth = 585f.dp
private val RowShape = RoundedCornerShape(8.dp)
private val RowBg = Color(0x0FFFFFFF)
private val OnBg = Color(0x1FFFFFFF)

/** One selectable track; [badge] is the channel layout or subtitle format, forced/default tags travel via [details]. */
data class TrackOption(
    val group: Tracks.Group,
    val index: Int,
    val badge: String,
    val title: String,
    val details: String,
    val selected: Boolean,
) {
    val language: String?
        get() = group.getTrackFormat(index).language
}

/** All tracks of [type] the renderers can decode. */
fun trackOptions(tracks: Tracks, type: Int): List<TrackOption> =
    tracks.groups
        .filter { it.type == type }
        .flatMap { group ->
            (0 until group.length)
                .filter { group.isTrackSupported(it) }
                .map { index ->
                    val format = group.getTrackFormat(index)
                    TrackOption(
                        group,
                        index,
                        badge = if (type == C.TRACK_TYPE_AUDIO) channels(format) else subFormat(format),
                        title = trackName(format),
                        details = trackDetails(format, type),
                        selected = group.isTrackSelected(index),
                    )
                }
        }

private fun trackName(format: Format): String {
    // "und" counts as no language. A tag with no display name falls back to the raw tag.
    val language = format.language
        ?.takeIf { it != C.LANGUAGE_UNDETERMINED }
        ?.let { lang -> Locale.forLanguageTag(lang).getDisplayLanguage(Locale.US).ifBlank { lang } }
    // The label is dropped when it only repeats the language name, so "en" with label "English"
    // shows "English" once. When neither is present the title is "Unknown".
    return listOfNotNull(
        language,
        format.label?.takeIf { it.isNotBlank() && !it.equals(language, ignoreCase = true) },
    ).joinToString(" · ").ifBlank { "Unknown" }
}

private fun channels(format: Format): String = when (format.channelCount) {
    Format.NO_VALUE -> "?"
    1 -> "Mono"
    2 -> "2.0"
    6 -> "5.1"
    8 -> "7.1"
    else -> "${format.channelCount}CH"
}

/**
 * When sampleMimeType is null, codecs is matched instead.
 */
private fun subFormat(format: Format): String = when (format.sampleMimeType ?: format.codecs) {
    MimeTypes.TEXT_VTT -> "VTT"
    MimeTypes.APPLICATION_SUBRIP -> "SRT"
    MimeTypes.TEXT_SSA -> "ASS"
    MimeTypes.APPLICATION_PGS -> "PGS"
    MimeTypes.APPLICATION_VOBSUB -> "VOB"
    else -> "Sub"
}

private fun trackDetails(format: Format, type: Int): String {
    val codec = when (format.sampleMimeType) {
        MimeTypes.AUDIO_AAC -> "AAC"
        MimeTypes.AUDIO_AC3 -> "AC3"
        MimeTypes.AUDIO_E_AC3 -> "E-AC3"
        MimeTypes.AUDIO_E_AC3_JOC -> "E-AC3"
        MimeTypes.AUDIO_TRUEHD -> "TrueHD"
        MimeTypes.AUDIO_DTS -> "DTS"
        MimeTypes.AUDIO_DTS_HD -> "DTS"
        MimeTypes.AUDIO_OPUS -> "Opus"
        MimeTypes.AUDIO_FLAC -> "FLAC"
        MimeTypes.AUDIO_MPEG -> "MP3"
        else -> null
    }
    val channelTag = when {
        type != C.TRACK_TYPE_AUDIO -> null
        format.channelCount == 2 -> "stereo"
        // Only 6 and 8 channels count as surround. Mono and other counts get no tag.
        format.channelCount == 6 || format.channelCount == 8 -> "surround"
        else -> null
    }
    return listOfNotNull(
        codec.takeIf { type == C.TRACK_TYPE_AUDIO },
        channelTag,
        "forced".takeIf { format.selectionFlags and C.SELECTION_FLAG_FORCED != 0 },
        "default".takeIf { format.selectionFlags and C.SELECTION_FLAG_DEFAULT != 0 },
    ).joinToString(" · ")
}

/** Select [o], remembering its language as the preference. */
fun ExoPlayer.pickTrack(o: TrackOption, type: Int) {
    // This clears the text disable set by subtitlesOff, so picking a subtitle after turning them
    // off takes effect.
    trackSelectionParameters = trackSelectionParameters.buildUpon()
        .setTrackTypeDisabled(type, false)
        .setOverrideForType(TrackSelectionOverride(o.group.mediaTrackGroup, o.index))
        .apply {
            // A track without a language leaves the earlier language preference unchanged.
            o.language?.let {
                if (type == C.TRACK_TYPE_AUDIO) setPreferredAudioLanguage(it)
                else setPreferredTextLanguage(it)
            }
        }
        .build()
}

/** Turn subtitles off, remembering that choice as a preference. */
fun ExoPlayer.subtitlesOff() {
    // The text override is cleared so no earlier subtitle pick stays stored while text is
    // disabled.
    trackSelectionParameters = trackSelectionParameters.buildUpon()
        .clearOverridesOfType(C.TRACK_TYPE_TEXT)
        .setTrackTypeDisabled(C.TRACK_TYPE_TEXT, true)
        .build()
}

/** e.g. "Audio: English 5.1 · Subs: Off" — null when the stream has no audio. */
fun trackSummary(tracks: Tracks): String? {
    val audio = trackOptions(tracks, C.TRACK_TYPE_AUDIO)
    // Audio without a decodable track gives null even when subtitles exist, because unsupported
    // tracks are filtered out.
    if (audio.isEmpty()) return null
    // Audio tracks can exist while none is selected, which shows "?". Otherwise the label is title
    // plus badge, e.g. "English 5.1".
    val audioLabel = audio.firstOrNull { it.selected }?.let { it.title + " " + it.badge } ?: "?"
    val subsLabel = trackOptions(tracks, C.TRACK_TYPE_TEXT).firstOrNull { it.selected }?.title ?: "Off"
    return "Audio: $audioLabel · Subs: $subsLabel"
}
