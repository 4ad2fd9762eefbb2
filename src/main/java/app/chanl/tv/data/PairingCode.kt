package app.chanl.tv.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Pairing code response; some fields are snake_case on the wire. */
@Serializable
data class PairingCode(
    val code: String,
    @SerialName("poll_token") val pollToken: String,
    @SerialName("expires_at") val expiresAt: String,
)
