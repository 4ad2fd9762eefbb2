/*
 * Serializable bundle of optional fields, each null when absent, with proxy headers nested as a
 * ProxyHeaders object.
 */
package app.chanl.tv.streams

import kotlinx.serialization.Serializable

@Serializable
internal data class RawHints(
    val filename: String? = null,
    val videoSize: Long? = null,
    val notWebReady: Boolean? = null,
    val proxyHeaders: ProxyHeaders? = null,
)
