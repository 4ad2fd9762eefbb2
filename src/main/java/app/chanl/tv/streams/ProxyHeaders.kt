/*
 * Serializable wrapper for an optional string-to-string request map, null when missing from
 * decoded input.
 */
package app.chanl.tv.streams

import kotlinx.serialization.Serializable

@Serializable
internal data class ProxyHeaders(val request: Map<String, String>? = null)
