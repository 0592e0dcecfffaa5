/*
 * Runs the casting flow end to end under Robolectric: pairing-code enrollment, the states a live
 * session broadcasts, hiding and muting, recovery after the host side drops, and touch input
 * forwarded through the accessibility service. Each test drives the host side through
 * CompanionHost calls and polls with idleUntil until the app reaches the expected screen or state.
 * The luma readings show the shown and hidden picture: 128 while shown and 16 while hidden.
 */
package xyz.daldatro.companion

import android.accessibilityservice.AccessibilityService
import android.app.NotificationManager
import android.graphics.RectF
import android.view.WindowManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class CastSessionTest {
    @Test
    fun enrollment() {
        val ready = castActivity(CompanionHost.open("Living room"))
        idleUntil { ready.findText("Ready") != null }
        assertNotNull(ready.findText("Selected screen · Living room"))
        assertTrue(ready.findText("Start casting")!!.isEnabled)
        // The request count is taken before a malformed code is entered so the test can prove that
        // the code is turned away on the device without any request to the server.
        val sent = StubServers.server.requestCount
        assertNotNull(castActivity("not-a-code").findText("Pairing needed"))
        assertEquals(sent, StubServers.server.requestCount)
        // A code of 32 characters passes the local check and reaches the server, and the screen
        // then offers a retry.
        val unknown = castActivity("u".repeat(32))
        idleUntil { unknown.findText("Ready to retry") != null }
    }

    @Test
    fun session() {
        val cast = LiveCast()
        // distinct() folds repeated broadcasts of the same state, so only the order in which each
        // state first appears is checked.
        val states = shadowOf(castApp).broadcastIntents.filter { it.action == "xyz.daldatro.companion.CAST_STATE" }.map { it.getStringExtra("state") }
        assertEquals(listOf("connecting", "waiting", "live"), states.distinct())
        assertEquals(128, cast.luma())
        cast.click("Hide screen & mute")
        assertEquals(16, cast.luma())
        cast.click("Show screen & restore audio")
        cast.click("Mute audio")
        // Muting audio alone sets the static muted flag and disables the audio track. The screen
        // stays shown, as the next check on the restore label confirms.
        assertEquals(listOf(true, false), listOf(CastService.currentAudioMuted, cast.service.audioTrack!!.enabled()))
        assertNotNull(cast.activity.findText("Restore selected audio"))
        CompanionHost.disconnect()
        // While the host is disconnected the state falls back to waiting and the picture stays
        // hidden, at luma 16, until the host accepts again.
        idleUntil { CastService.currentState == "waiting" }
        assertEquals(16, cast.luma())
        CompanionHost.accept()
        idleUntil { CastService.currentState == "live" }
        assertEquals(128, cast.luma())
        cast.click("Stop casting")
        assertEquals("stopped", CastService.currentState)
        assertTrue(cast.projection.stopped)
        assertEquals(0, shadowOf(castApp.getSystemService(NotificationManager::class.java)).allNotifications.size)
    }

    @Test
    fun remoteControl() {
        val hand = Robolectric.setupService(DaldatroAccessibilityService::class.java).also { it.onServiceConnected() }
        val gestures = shadowOf(hand).gesturesDispatched
        val actions = shadowOf(hand).globalActionsPerformed
        val cast = LiveCast(touch = true)
        val screen = castApp.getSystemService(WindowManager::class.java).maximumWindowMetrics.bounds
        val (w, h) = screen.width() to screen.height()
        // The projection is sized to the real screen so that injected coordinates can be compared
        // with screen fractions.
        cast.projection.resize(w, h)
        val expires = System.currentTimeMillis() + 60_000
        CompanionHost.grant("s1", expires)
        // The tap is sent against a frame of w*2 by h*2, so the point (w, h/2) is scaled by half
        // to (w/2, h/4), which is the first expected gesture bound.
        CompanionHost.tap("s1", w.toDouble(), h / 2.0, w * 2, h * 2)
        idleUntil { gestures.size == 1 }
        // Path points are fractions of the screen: (0,0) to (0.5,0.5) becomes the bounds 0,0 to
        // w/2,h/2.
        CompanionHost.path("s1", 0.0 to 0.0, 0.5 to 0.5)
        idleUntil { gestures.size == 2 }
        val at = gestures.map { RectF().also { r -> it.description().getStroke(0).path.computeBounds(r, true) } }
        assertEquals(listOf(RectF(w / 2f, h / 4f, w / 2f, h / 4f), RectF(0f, 0f, w / 2f, h / 2f)), at)
        // Nothing else reaches the gesture list: not this tap under another session id, not the
        // tap sent while the screen is hidden, and not the reboot request. The last assertions
        // show only HOME and BACK as actions and still two gestures.
        CompanionHost.tap("stale", w.toDouble(), h / 2.0, w * 2, h * 2)
        CompanionHost.system("s1", "reboot")
        CompanionHost.system("s1", "home")
        idleUntil { actions.isNotEmpty() }
        cast.click("Hide screen & mute")
        CompanionHost.tap("s1", w.toDouble(), h / 2.0, w * 2, h * 2)
        cast.click("Show screen & restore audio")
        CompanionHost.grant("s1", expires)
        CompanionHost.system("s1", "back")
        idleUntil { actions.size == 2 }
        assertEquals(listOf(AccessibilityService.GLOBAL_ACTION_HOME, AccessibilityService.GLOBAL_ACTION_BACK), actions)
        assertEquals(2, gestures.size)
        cast.click("Stop casting")
    }
}
