package app.chanl.tv

import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.provider.Settings
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import app.chanl.stubs.BackendStub
import app.chanl.stubs.StubServer
import app.chanl.tv.ui.Below
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDisplayManager
import org.robolectric.shadows.ShadowLooper
import java.io.File

/**
 * The start command (README): MainActivity under Robolectric, the stub servers running and the
 * app pointed at them. Presses the keys of -Dkeys (e.g. DPAD_DOWN,DPAD_CENTER,BACK), waits
 * -Dwait ms after each, prints the texts on screen and saves target/screens/NN.png each step.
 * HOLD_DPAD_CENTER holds OK. The key LINK claims the pairing code on screen at the backend stub, as a person would.
 * Once the activity is finishing (the app has been left) it says so and stops.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land-mdpi")
class StartApp {
    @Test
    fun start() {
        StubServer.start(Integer.getInteger("port", 0))
        val wait = Integer.getInteger("wait", 3000).toLong()
        // A TV: the leanback feature is what MainActivity reads as isTv
        shadowOf(RuntimeEnvironment.getApplication().packageManager).setSystemFeature(PackageManager.FEATURE_LEANBACK, true)
        // -Ddisplay2=true: a second display, as a presentation screen plugged in
        if (java.lang.Boolean.getBoolean("display2")) ShadowDisplayManager.addDisplay("w960dp-h540dp")
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val activity = controller.get()
        val keys = System.getProperty("keys", "").split(',').map { it.trim() }.filter { it.isNotEmpty() }
        (listOf("START") + keys).forEachIndexed { i, key ->
            if (key == "LINK") {
                // The person on the pairing web page: claims the code the TV shows
                println("   linked: ${BackendStub.latestCode()?.let { BackendStub.approve(it) }}")
            } else if (key != "START") {
                // HOLD_X holds X down (a repeat comes before the release), as a long press
                val held = key.startsWith("HOLD_")
                val code = KeyEvent.keyCodeFromString("KEYCODE_${key.removePrefix("HOLD_")}")
                activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, code))
                if (held) {
                    settle(600)
                    activity.dispatchKeyEvent(KeyEvent(0, 0, KeyEvent.ACTION_DOWN, code, 1))
                }
                activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, code))
                // Android's "Install unknown apps" screen, which Robolectric lacks: chanl is switched on there, then Back
                if (shadowOf(activity).nextStartedActivity?.action == Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES) {
                    shadowOf(activity.packageManager).setCanRequestPackageInstalls(true)
                    controller.pause().resume()
                }
            }
            settle(wait, activity.window.decorView)
            println("== ${"%02d".format(i)} $key: ${texts(activity.window.decorView).joinToString(" | ")}")
            println("   screen: ${shot(activity.window.decorView, "%02d".format(i))}")
            Below.current?.window?.decorView?.let { below ->
                println("   second screen: ${texts(below).joinToString(" | ")}")
                println("   second screen: ${shot(below, "%02d-second".format(i))}")
            }
            if (activity.isFinishing) return println("   the app has finished (its activity is finishing)")
        }
    }

    companion object {
        /** Runs the main looper for [ms] of real time, so network answers and frames come in. */
        fun settle(ms: Long, view: View? = null) {
            val end = System.currentTimeMillis() + ms
            while (System.currentTimeMillis() < end) {
                ShadowLooper.idleMainLooper(16, java.util.concurrent.TimeUnit.MILLISECONDS)
                view?.let(::layout)
                Thread.sleep(16)
            }
        }

        /** Lays out every Compose view, as the next frame would. */
        private fun layout(view: View) {
            if (view is ViewRootForTest) view.measureAndLayoutForTest()
            if (view is ViewGroup) (0 until view.childCount).forEach { layout(view.getChildAt(it)) }
        }

        /** The texts of every Compose view on screen, in order. */
        fun texts(view: View): List<String> = when {
            view is ViewRootForTest -> nodeTexts(view.semanticsOwner.unmergedRootSemanticsNode)
            view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
            else -> emptyList()
        }

        private fun nodeTexts(n: SemanticsNode): List<String> =
            (n.config.getOrNull(SemanticsProperties.ContentDescription) ?: emptyList()) +
                (n.config.getOrNull(SemanticsProperties.Text)?.map { it.text } ?: emptyList()) + n.children.flatMap(::nodeTexts)

        fun shot(view: View, name: String): File {
            val bmp = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            view.draw(Canvas(bmp))
            val file = File("target/screens/$name.png").absoluteFile
            file.parentFile.mkdirs()
            file.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
            return file
        }
    }
}
