package app.chanl.tv.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** A linked account's session, decoded from the pair-claim answer; [expiresAt] is epoch seconds. */
@Serializable
data class Session(
    @SerialName("access_token") val accessToken: String,
    @SerialName("refresh_token") val refreshToken: String,
    @SerialName("expires_at") val expiresAt: Long,
    @SerialName("device_id") val deviceId: String,
    val email: String? = null,
)
