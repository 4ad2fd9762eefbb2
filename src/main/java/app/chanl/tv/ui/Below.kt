package app.chanl.tv.ui

import android.app.Presentation
import android.os.Bundle
import android.view.Display
import android.view.KeyEvent
import android.view.WindowManager
import androidx.activity.ComponentActivity
import androidx.activity.setViewTreeOnBackPressedDispatcherOwner
import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.ComposeView
import androidx.lifecycle.setViewTreeLifecycleOwner
import androidx.lifecycle.setViewTreeViewModelStoreOwner
import androidx.savedstate.setViewTreeSavedStateRegistryOwner

/** The clip headed for the lower display: a [Presentation] on the secondary display.
 *  Forwarding [dispatchKeyEvent] keeps the remote on the activity. */
internal class Below(
    private val activity: ComponentActivity,
    display: Display,
    private val content: @Composable () -> Unit,
) : Presentation(activity, display) {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The presentation window never takes input focus.
        window?.addFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE)
        
        // ComposeView composes only once attached to the window, which comes after onCreate, so
        // the owners set below are in place in time.
        setContentView(ComposeView(context).apply { setContent(content) })
        // Hand the secondary window the activity's lifecycle/saved-state/viewmodel/back owners,
        // so the clip's Compose hierarchy runs under the same ones the primary root gets.
        window?.decorView?.let { root ->
            root.setViewTreeLifecycleOwner(activity)
            root.setViewTreeSavedStateRegistryOwner(activity)
            root.setViewTreeViewModelStoreOwner(activity)
            root.setViewTreeOnBackPressedDispatcherOwner(activity)
        }
        // Tracks the live presentation so other code can reach it.
        current = this
    }
    /**
     * Only clears the reference if it still points here, so a newer Below created before this one
     * stops is not lost.
     */
    override fun onStop() { if (current === this) current = null; super.onStop() }
    // Keys belong to the activity, whichever screen shows the program.
    override fun dispatchKeyEvent(event: KeyEvent) = activity.dispatchKeyEvent(event)
    companion object { var current: Below? = null }
}
