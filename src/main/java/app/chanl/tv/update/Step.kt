package app.chanl.tv.update

import java.io.File

/**
 * Allow and Installing carry the downloaded APK file.
 */
private sealed interface Step {
    data object Offer : Step
    data class Downloading(val progress: Float) : Step
    data class Allow(val apk: File, val noScreen: Boolean) : Step
    data class Installing(val apk: File) : Step
    data class Failed(val message: String) : Step
}
