/*
 * Serializable record pairing a name with optional types and id-prefix lists.
 */
package app.chanl.tv.streams

import kotlinx.serialization.Serializable

/**
 * Absent types or idPrefixes fields decode to null through their defaults.
 */
@Serializable
data class ManifestResource(
  val name: String,
  val types: List<String>? = null,
  val idPrefixes: List<String>? = null,
)
