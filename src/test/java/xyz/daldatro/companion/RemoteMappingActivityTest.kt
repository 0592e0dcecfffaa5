/*
 * Drives RemoteMappingActivity for one device descriptor. A tap on a button of the
 * FireRemoteDiagram opens a learn dialog, and confirming it lets RemoteButtonLearner take the next
 * press. The press is then saved in RemoteBindingStore under that descriptor, and the button
 * labels show the saved or default mapping. Restoring defaults empties the store, and a blank
 * descriptor closes the activity.
 */
package xyz.daldatro.companion

import android.app.Dialog
import android.content.Intent
import android.os.Looper
import android.os.SystemClock
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import androidx.appcompat.app.AlertDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class RemoteMappingActivityTest {
    private fun open(descriptor: String) = Robolectric.buildActivity(
        RemoteMappingActivity::class.java,
        Intent(RuntimeEnvironment.getApplication(), RemoteMappingActivity::class.java).putExtra("device_descriptor", descriptor),
    ).setup().get()

    /**
     * Walks the whole view tree, root first, so buttons can be matched by text prefix and the
     * diagram by type.
     */
    private fun views(root: View): List<View> =
        listOf(root) + ((root as? ViewGroup)?.let { group -> (0 until group.childCount).flatMap { views(group.getChildAt(it)) } } ?: emptyList())

    private fun button(activity: RemoteMappingActivity, text: String) =
        views(activity.window.decorView).filterIsInstance<Button>().first { it.text.startsWith(text) }

    /**
     * Clicks the latest AlertDialog's positive button, then idles the main looper so work posted
     * by the click runs.
     */
    private fun confirm() {
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(Dialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun learnsAPicturedButtonFromTheRemoteAndRestoresDefaults() {
        val activity = open("fire-remote")
        val diagram = views(activity.window.decorView).filterIsInstance<FireRemoteDiagram>().single()
        // An explicit layout of 720x1400 fixes the diagram's size, so hitAreas gives real
        // rectangles to tap.
        diagram.layout(0, 0, 720, 1400)
        val up = diagram.hitAreas().getValue("up")
        // A down and an up at the centre of the up area count as a tap on it.
        diagram.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, up.centerX(), up.centerY(), 0))
        diagram.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, up.centerX(), up.centerY(), 0))
        assertEquals("Learn & save", (ShadowDialog.getLatestDialog() as AlertDialog).getButton(Dialog.BUTTON_POSITIVE).text)
        confirm()

        // downTime is the current uptime, so the press begins after learning started and is
        // learned rather than only swallowed.
        val now = SystemClock.uptimeMillis()
        val press = HardwareKeyInput("fire-remote", 7, true, false, KeyEvent.KEYCODE_DPAD_UP, true, downTime = now, scanCode = 103)
        assertTrue(RemoteButtonLearner.handle(press, now))
        assertTrue(RemoteButtonLearner.handle(press.copy(down = false), now))
        // The saved binding keeps the key code, the scan code 103 and the action up.
        assertEquals(listOf(RemoteButtonBinding("up", KeyEvent.KEYCODE_DPAD_UP, 103, "up")), RemoteBindingStore(activity, "fire-remote").load())
        assertEquals("Up · Navigate up", button(activity, "Up ·").text)
        // A new activity for the same descriptor reads the saved binding back from the store.
        val again = open("fire-remote")
        assertEquals("Up · Navigate up", button(again, "Up ·").text)

        button(again, "Restore default mappings").performClick()
        confirm()
        assertEquals(emptyList<RemoteButtonBinding>(), RemoteBindingStore(again, "fire-remote").load())
        assertEquals("Up · Default / not learned", button(again, "Up ·").text)
        assertTrue(open(" ").isFinishing)
    }
}
