/*
 * Covers the rules behind remote buttons without an activity. RemoteButtonBindings validates,
 * assigns, identifies and builds overrides for bindings, and RemoteButtonLearner takes one press
 * from one device within a time window. The learner is a single object whose state outlives a
 * test, so cancel runs after each one.
 */
package xyz.daldatro.companion

import android.view.KeyEvent
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class RemoteButtonRulesTest {
    private fun binding(button: String, keyCode: Int, scanCode: Int = 0, action: String = "select") =
        RemoteButtonBinding(button, keyCode, scanCode, action)

    @Test
    fun bindingsValidateAssignIdentifyAndOverride() {
        // A key code of 0 is valid only with a non-zero scan code. 1025 is out of range, and an
        // unknown button or action is refused.
        assertTrue(RemoteButtonBindings.valid(binding("one", 0, 5)))
        assertFalse(RemoteButtonBindings.valid(binding("one", 0, 0)))
        assertFalse(RemoteButtonBindings.valid(binding("one", 1025)))
        assertFalse(RemoteButtonBindings.valid(binding("unknown", 20)))
        assertFalse(RemoteButtonBindings.valid(binding("one", 20, action = "unknown")))

        val first = RemoteButtonBindings.assign(emptyList(), binding("one", 20, 1))
        assertEquals(listOf(binding("two", 20, 1, "back")), RemoteButtonBindings.assign(first, binding("two", 20, 1, "back")))
        assertEquals(listOf(binding("one", 21)), RemoteButtonBindings.assign(first, binding("one", 21)))
        // Codes 1 to 45 taken modulo 23 cover indices 0 to 22, so every one of the first 23
        // buttons is bound. Later assignments replace a button's earlier key, which leaves 23
        // bindings.
        val full = (1..45).fold(emptyList<RemoteButtonBinding>()) { list, code ->
            RemoteButtonBindings.assign(list, binding(RemoteButtonBindings.buttons.keys.elementAt(code % 23), 100 + code))
        }
        assertEquals(23, full.size)

        // Learned bindings are checked first. Otherwise built-in keys are recognised whatever the
        // scan code, such as DPAD_DOWN with scan code 2 or MEDIA_PAUSE. An unmapped key gives
        // null.
        assertEquals("one", RemoteButtonBindings.identify(first, 20, 1))
        assertEquals("down", RemoteButtonBindings.identify(first, KeyEvent.KEYCODE_DPAD_DOWN, 2))
        assertEquals("playPause", RemoteButtonBindings.identify(emptyList(), KeyEvent.KEYCODE_MEDIA_PAUSE, 0))
        assertNull(RemoteButtonBindings.identify(emptyList(), KeyEvent.KEYCODE_A, 0))

        val overrides = RemoteButtonBindings.overrides(
            listOf(binding("one", 20, 1, "back"), binding("two", 20, 1, "home"), binding("one", 0, 0)) +
                (1..45).map { binding("one", 200 + it) },
        )
        // The overrides map is keyed by key code and scan code, and the later binding for key 20
        // with scan code 1 wins.
        assertEquals("home", overrides[20 to 1])
        assertEquals(39, overrides.size)
    }

    /**
     * Defaults to a down press from device "remote" with no repeat, starting at time 0.
     */
    private fun key(keyCode: Int, down: Boolean = true, descriptor: String = "remote", downTime: Long = 0, repeat: Int = 0, printing: Boolean = false) =
        HardwareKeyInput(descriptor, 3, true, false, keyCode, down, repeat, downTime = downTime, printing = printing)

    @After
    fun cancel() = RemoteButtonLearner.cancel()

    @Test
    fun learnerTakesOnePressFromTheChosenRemoteWithinItsWindow() {
        val learned = mutableListOf<HardwareKeyInput>()
        // Learning starts at 1_000_000 for device "remote". A press from another device, a
        // printing key and a virtual event are all left unhandled (false).
        RemoteButtonLearner.start("remote", 1_000_000, learned::add)
        assertFalse(RemoteButtonLearner.handle(key(20, descriptor = "other"), 1_000_001))
        assertFalse(RemoteButtonLearner.handle(key(29, printing = true), 1_000_001))
        assertFalse(RemoteButtonLearner.handle(key(20).copy(virtual = true), 1_000_001))
        // A press that began before learning is swallowed, with its repeats and release, but not learned.
        assertTrue(RemoteButtonLearner.handle(key(21, downTime = 999_000), 1_000_002))
        assertTrue(RemoteButtonLearner.handle(key(21, downTime = 999_000, repeat = 1), 1_000_003))
        assertTrue(RemoteButtonLearner.handle(key(21, down = false), 1_000_004))
        assertEquals(emptyList<HardwareKeyInput>(), learned)

        // This press starts at or after the learning start, so it is taken. The later repeat,
        // release and second key code are only swallowed, so learned holds key 20 alone.
        assertTrue(RemoteButtonLearner.handle(key(20, downTime = 1_000_010), 1_000_010))
        // Another key code of the same physical press is swallowed as well.
        assertTrue(RemoteButtonLearner.handle(key(23, downTime = 1_000_010), 1_000_011))
        assertTrue(RemoteButtonLearner.handle(key(20, repeat = 1), 1_000_012))
        assertTrue(RemoteButtonLearner.handle(key(20, down = false), 1_000_013))
        assertEquals(listOf(20), learned.map { it.keyCode })
        // Once a press is learned, the learner no longer consumes keys.
        assertFalse(RemoteButtonLearner.handle(key(22), 1_000_014))

        RemoteButtonLearner.start("remote", 2_000_000, learned::add)
        // A press 10_000 after the start is already outside the learning window and is neither
        // handled nor learned.
        assertFalse(RemoteButtonLearner.handle(key(22), 2_010_000))
        assertEquals(1, learned.size)
    }
}
