package app.chanl.tv.streams

import androidx.media3.common.C
import androidx.media3.common.Player
import app.chanl.tv.data.GuideChannel

/**
 * Applies the audio and caption language preference to a player, per
 * channel: a channel's own setting wins over the app-wide defaults.
 */
object TrackLanguages {

    /** App-wide defaults; a channel's own field wins. */
    @Volatile private var defaultText: String? = null
    /**
     * Audio prefers English until defaults are set. Captions have no default language.
     */
    @Volatile private var defaultAudio: String? = "en"

    fun setDefaults(player: Player, audio: String?, text: String?) {
        defaultAudio = audio
        defaultText = text
        // Reapplies at once with no channel, so only the new defaults are used.
        apply(player, null)
    }

    /** The preferred caption language for `channel`. Null when captions are off. */
    fun subtitleFor(channel: GuideChannel?): String? = when (val text = channel?.subtitleLanguage) {
        null -> defaultText
        "off" -> null
        else -> text
    }

    /** Apply `channel`'s preference, or the defaults when it has none. */
    fun apply(player: Player, channel: GuideChannel?) {
        val audio = channel?.audioLanguage ?: defaultAudio
        val subtitle = channel?.subtitleLanguage
        // "off" clears the preferred caption language but leaves text tracks enabled below.
        val text = when (subtitle) {
            null -> defaultText
            "off" -> null
            else -> subtitle
        }
        // Starts from the current parameters, so settings not named here are kept.
        player.trackSelectionParameters = player.trackSelectionParameters.buildUpon()
            .setPreferredAudioLanguage(audio)
            .setPreferredTextLanguage(text)
            // Only a channel's own caption language also allows text tracks
            // without a language tag.
            .setSelectUndeterminedTextLanguage(subtitle != null && subtitle != "off")
            .setTrackTypeDisabled(C.TRACK_TYPE_TEXT, false)
            .build()
    }
}
