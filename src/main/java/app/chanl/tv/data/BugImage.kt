/*
 * Serializable image record with a required url, plus optional from and to strings that stay null
 * when left out.
 */
package app.chanl.tv.data

import kotlinx.serialization.Serializable

@Serializable
data class BugImage(
    val url: String,
    val from: String? = null,
    val to: String? = null
)
