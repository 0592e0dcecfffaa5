/*
 * Tests the pure rule classes behind the hardware remote, directly and without the service: key
 * filtering and repeat pacing in HardwareRemoteKeys, cookie scoping, the 12-slot gamepad frame,
 * the timed button-test log, the accessibility diagnostic's reason order and report text, and the
 * client's status phases against the web host. Most cases feed HardwareKeyInput values with
 * explicit timestamps, so timing rules are checked by number and do not depend on a running clock.
 */
package xyz.daldatro.companion

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import xyz.daldatro.companion.HardwareAccessDiagnostic.Reason
import java.util.concurrent.CopyOnWriteArrayList

/** The rules the hardware-remote jobs rest on, grouped by class. */
@RunWith(RobolectricTestRunner::class)
class HardwareRemoteRulesTest {
    /**
     * Defaults describe a key-down with no repeat from device "D", the device the tests activate.
     * Callers override one aspect per case.
     */
    private fun input(code: Int, down: Boolean = true, repeat: Int = 0, from: String = "D", downTime: Long = 0, scan: Int = 0, printing: Boolean = false) =
        HardwareKeyInput(from, 1, true, false, code, down, repeat, downTime = downTime, scanCode = scan, printing = printing)

    @Test fun keysAndCookies() {
        val keys = HardwareRemoteKeys()
        // Before activate, every key passes through unconsumed.
        assertEquals(HardwareKeyDecision(false), keys.handle(input(19), 0))
        // Overrides are keyed by (keyCode, scanCode). A scanCode of 0 matches the plain key, so 19
        // only maps to openSearch when scanCode 7 is sent.
        keys.activate("D", mapOf((19 to 7) to "openSearch", (20 to 0) to "none", (21 to 0) to "bogus"))
        assertEquals(HardwareKeyDecision(false), keys.handle(input(19, from = "E"), 0))
        assertEquals(HardwareKeyDecision(true, "openSearch", "openSearch"), keys.handle(input(19, scan = 7), 0))
        // The key-up of a mapped press is consumed but sends nothing.
        assertEquals(HardwareKeyDecision(true), keys.handle(input(19, false, scan = 7), 0))
        // A "none" mapping swallows the key and sends no action.
        assertEquals(HardwareKeyDecision(true, mappedKey = "none"), keys.handle(input(20), 0))
        // An override naming no action is dropped; repeats of a direction are spaced 140 ms.
        assertEquals("left", keys.handle(input(21), 0).key)
        // Worked example: a repeat at 50 ms is inside the 140 ms gap after the press at 0 and is
        // only consumed, while the repeat at 140 sends.
        assertEquals(HardwareKeyDecision(true, mappedKey = "left"), keys.handle(input(21, repeat = 1), 50))
        assertEquals("left", keys.handle(input(21, repeat = 2), 140).key)
        // Select never repeats, and one press (device and down time) delivered twice sends once.
        assertEquals("select", keys.handle(input(23, downTime = 5), 200).key)
        assertNull(keys.handle(input(23, repeat = 1, downTime = 5), 300).key)
        // After release, a new down with the same downTime of 5 counts as the same press delivered
        // again and produces no key.
        keys.handle(input(23, false), 310)
        assertNull(keys.handle(input(23, downTime = 5), 320).key)
        // A key held across activation stays swallowed until released.
        keys.handle(input(22), 400)
        keys.activate("D")
        assertEquals(HardwareKeyDecision(true), keys.handle(input(22, repeat = 1), 410))
        keys.handle(input(22, false), 420)
        assertEquals("right", keys.handle(input(22), 430).key)
        // After stop, keys are no longer consumed.
        keys.stop()
        assertFalse(keys.handle(input(19), 500).consumed)

        val id = "r".repeat(20)
        // Only the remote cookie and the route cookie are kept, in their original order. a=1 is
        // dropped.
        assertEquals("daldatro_media_remote=$id; tesla_media_route=x", HardwareRemoteKeys.scopedCookies("a=1; daldatro_media_remote=$id; tesla_media_route=x"))
        // Each of these is rejected: null input, a remote id shorter than the 20-character one
        // accepted above, a missing remote cookie, or a CR/LF inside the header.
        listOf(null, "daldatro_media_remote=short", "tesla_media_route=x", "daldatro_media_remote=$id\r\nb=2").forEach { assertNull(HardwareRemoteKeys.scopedCookies(it)) }
    }

    @Test fun gamepad() {
        val pad = NativeGamepad()
        pad.activate("D")
        // Pressed before ready: consumed, and blocked until released.
        assertTrue(pad.key(input(96), 0))
        pad.setReady(true)
        assertTrue(pad.key(input(96, repeat = 1), 0))
        // The frame has 12 slots, and it stays all zero while button 96, pressed before ready, is
        // still held.
        assertEquals(List(12) { 0 }, pad.frame())
        pad.key(input(96, false), 0)
        pad.key(input(96), 0)
        // Input from a device other than the activated one is not consumed.
        assertFalse(pad.key(input(97, from = "E"), 0))
        // Directions arm on one quiet sample; a non-finite axis clears and disarms them.
        pad.motion("D", true, false, 0f, -1f, 0f, 0f)
        // Only slot 8 (button 96) is set. The first hat sample was not quiet, so up was not armed.
        assertEquals(List(12) { if (it == 8) 1 else 0 }, pad.frame())
        pad.motion("D", true, false, 0f, 0f, 0f, 0f)
        pad.motion("D", true, false, .6f, 0f, 0f, 0f)
        // A quiet sample arms directions, and x = 0.6 then sets slot 7 alongside the held button
        // in slot 8.
        assertEquals(listOf(0, 0, 0, 0, 0, 0, 0, 1, 1, 0, 0, 0), pad.frame())
        assertEquals("Directions: 7", pad.lastInput)
        pad.motion("D", true, false, Float.NaN, 0f, 0f, 0f)
        pad.motion("D", true, false, .6f, 0f, 0f, 0f)
        // After the NaN sample, the 0.6 reading does not set slot 7, because a quiet sample is
        // needed before directions arm again.
        assertEquals(0, pad.frame()[7])
        // With the labels flag off, keyCode 97 takes slot 8, the slot held by 96 under the default
        // labels. setReady is called again after activating.
        pad.activate("D", nintendoLabels = false)
        pad.setReady(true)
        pad.key(input(97), 0)
        assertEquals(List(12) { if (it == 8) 1 else 0 }, pad.frame())
        pad.stop()
        assertEquals(List(12) { 0 }, pad.frame())
    }

    @Test fun buttonTest() {
        val test = HardwareButtonTest()
        assertTrue(test.report(0).contains("Activate the remote, then tap Start button test."))
        // The test starts at 1,000 ms, and entries are shown relative to it: 1,001 is printed as
        // +1ms.
        test.start("D", 1_000)
        // The third argument selects the delivery note: false prints "not queued", null prints
        // "not sent", and true is the queued case.
        test.record(input(19), HardwareKeyDecision(true, "up", "up"), false, 1_001)
        test.record(input(20), HardwareKeyDecision(true, mappedKey = "none"), null, 1_002)
        test.record(input(999), HardwareKeyDecision(true), null, 1_003)
        test.record(input(19, from = "E"), HardwareKeyDecision(false), null, 1_004)
        // Text-producing keys are only counted and never listed.
        test.record(input(29, printing = true), HardwareKeyDecision(false), null, 1_005)
        val report = test.report(2_000)
        listOf(
            "59 seconds remaining",
            "+1ms: keyCode=19, scanCode=0, repeat=0, mapped=up, action=up, not queued (connection unavailable)",
            "+2ms: keyCode=20, scanCode=0, repeat=0, mapped=none, action=none (disabled by mapping), not sent",
            "+3ms: keyCode=999, scanCode=0, repeat=0, mapped=unmapped, action=none (unsupported key), not sent",
            "Text-producing key presses omitted: 1",
        ).forEach { assertTrue(report, report.contains(it)) }
        repeat(20) { test.record(input(19), HardwareKeyDecision(true, "up", "up"), true, 1_100) }
        // Twenty more entries leave 16 keyCode lines in the report, so the log is capped at 16.
        assertEquals(16, Regex("keyCode=").findAll(test.report(2_000)).count())
        test.record(input(20), HardwareKeyDecision(true, "down", "down"), true, 61_000)
        // At 61,000 ms the 60-second window from 1,000 is over. The remaining lines start at
        // +100ms, so the earliest entries were the ones dropped.
        assertTrue(test.report(61_000).contains("Test ended. Tap Start button test to try again.\n+100ms"))
    }

    @Test fun diagnostic() {
        // The arguments are package, label, capabilities 8 and flags 32. own uses the package name
        // "me" that each check passes as its own.
        val own = HardwareAccessService("me", "Daldatro", 8, 32)
        val other = HardwareAccessService("com.other", "Other\nApp", 8, 32)
        fun of(connected: Boolean = true, capabilities: Int? = 8, flags: Int? = 32, failed: Boolean = false, services: List<HardwareAccessService> = listOf(own)) =
            HardwareAccessDiagnostic(connected, capabilities, flags, services, failed)
        // Reasons are checked in priority order. A disconnection outranks a failed query. A failed
        // query with no flags gives QUERY_FAILED, and missing flags without a failure gives
        // INFO_UNAVAILABLE.
        assertEquals(Reason.DISCONNECTED, of(connected = false, failed = true).reason("me"))
        assertEquals(Reason.QUERY_FAILED, of(flags = null, failed = true).reason("me"))
        assertEquals(Reason.INFO_UNAVAILABLE, of(flags = null).reason("me"))
        assertEquals(Reason.CAPABILITY_MISSING, of(capabilities = 0, services = listOf(other)).reason("me"))
        assertEquals(Reason.READY, of().reason("me"))
        // Capabilities of -1 print as 0xffffffff and have the key-filter bit set. The other
        // service's flag 32 gives CONFLICT. Newlines are stripped from its label ("OtherApp") and
        // from the version string.
        val report = of(capabilities = -1, services = listOf(own, other)).report("me", "1.0\n", 35)
        listOf(
            "App: 1.0; Android API: 35\nResult: CONFLICT\nAnother Accessibility service requests button filtering: OtherApp (com.other).",
            "Runtime capabilities: 0xffffffff; flags: 0x20\nKey-filter capability: true",
            "OtherApp (com.other): capabilities=0x8, flags=0x20, requestsButtons=true",
        ).forEach { assertTrue(report, report.contains(it)) }
        assertTrue(of(capabilities = null).report("me", "1", 35).contains("Runtime capabilities: unavailable; flags: 0x20\nKey-filter capability: unknown"))
    }

    @Test fun clientAgainstTheWebApp() {
        OriginHost.pair(TOKEN)
        OriginHost.player("", "Den", hardwareRemote = false)
        val seen = CopyOnWriteArrayList<HardwareRemoteStatus>()
        fun client(cookies: String = "daldatro_media_remote=$TOKEN", playerId: String = "") =
            HardwareRemoteClient(BuildConfig.DALDATRO_ORIGIN, cookies, playerId, "Den", { seen += it })
        // The defaults build a client for the empty player id registered above. player-1234 or
        // empty cookies make the constructor throw.
        assertThrows(IllegalArgumentException::class.java) { client(playerId = "player-1234") }
        assertThrows(IllegalArgumentException::class.java) { client(cookies = "") }
        val client = client()
        client.start()
        // While the player has the hardware remote switched off, the client reports that hint and
        // send returns false.
        until { seen.lastOrNull()?.message == "Stop phone casting or reload Den to enable hardware remote control." }
        assertFalse(client.send("up"))
        OriginHost.player("", "Den", hardwareRemote = true)
        until { seen.last().phase == "active" }
        // Even while active, an unknown action and a game frame both return false.
        assertFalse(client.send("bogus") || client.sendGameState(List(12) { 0 }))
        OriginHost.restart()
        // After the host restarts, the client passes through reconnecting and returns to active on
        // its own.
        until { seen.any { it.phase == "reconnecting" } && seen.last().phase == "active" }
        OriginHost.revoke()
        until { seen.last() == HardwareRemoteStatus("stopped", "Pairing was revoked or expired. Pair this phone again.", "", "Den") }
        OriginHost.pair(TOKEN, hardwareRemoteAllowed = false)
        client().start()
        // A pairing without remote permission stops a new client with its own message.
        until { seen.last() == HardwareRemoteStatus("stopped", "Pair this phone as a personal remote to navigate your browser.", "", "Den") }
    }
}
