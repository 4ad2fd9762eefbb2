/*
 * Serializable value with one required-looking string and three optional ones; every field has a
 * default, so absent keys still decode.
 */
package app.chanl.tv.data

import kotlinx.serialization.Serializable

@Serializable
data class Look(
    val main: String = "",
    val accent: String? = null,
    val now: String? = null,
    val pole: String? = null,
) {
    companion object {
        const val DEFAULT_MAIN = "royal"
    }
}
