/*
 * Starts MainActivity under Robolectric against the stub servers and settles for 1.5 s of real
 * time, running the looper and laying out the Compose views. It then checks that the first three
 * channel names from the bundled guide sample appear among the texts on screen.
 */
package app.chanl.tv

import app.chanl.stubs.StubServer
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land-mdpi")
class AppStartTest {
    @Test
    fun startShowsTheSampleGuide() {
        StubServer.start()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        StartApp.settle(1500, activity.window.decorView)
        val shown = StartApp.texts(activity.window.decorView).joinToString("\n")
        val names = loadGuideSample(RuntimeEnvironment.getApplication()).channels.map { it.name }
        assertTrue(names.isNotEmpty())
        // Only the first three names are checked, and a failure message lists every text that was
        // on screen.
        names.take(3).forEach { assertTrue("$it not on screen:\n$shown", shown.contains(it)) }
    }
}
