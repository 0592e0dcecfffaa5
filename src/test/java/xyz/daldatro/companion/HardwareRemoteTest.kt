/*
 * Runs the hardware remote the way a user would, from the page bridge through the remote screen
 * and service to key events from the accessibility service, with a host on the other end that
 * records what it receives. Every test pairs the phone and registers the player "Den" first, then
 * starts HardwareRemoteService in browser or game mode for device "D". Key events get their device
 * through the Robolectric shadow, so the service can tell the paired remote apart from other
 * devices. The static HardwareRemoteService state is cleared after each test. The until helper and
 * TOKEN are shared with the rules tests.
 */
package xyz.daldatro.companion

import android.accessibilityservice.AccessibilityServiceInfo
import android.accessibilityservice.IAccessibilityServiceClient
import android.accessibilityservice.IAccessibilityServiceConnection
import android.app.Activity
import android.content.ClipboardManager
import android.content.Intent
import android.content.pm.ResolveInfo
import android.content.pm.ServiceInfo
import android.os.Looper
import android.os.SystemClock
import android.view.InputDevice
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.accessibility.AccessibilityManager
import android.webkit.CookieManager
import android.widget.TextView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.InputDeviceBuilder
import org.robolectric.shadows.ShadowInputEvent
import java.time.Duration

/**
 * Used both as the pairing token and as the remote cookie value, which the rules tests read as
 * well.
 */
internal const val TOKEN = "remote-token-0123456789"

// Each press gets its own down time: the test clock stands still, and one down time means one press.
private var presses = 0L

/**
 * Polls every 20 ms and fails through check with "timed out" after 8 seconds, so a missing host
 * message fails the test instead of hanging it.
 */
internal fun until(done: () -> Boolean) {
    val end = System.currentTimeMillis() + 8_000
    while (!done()) { check(System.currentTimeMillis() < end) { "timed out" }; Thread.sleep(20) }
}

/** J11–J16 as a user runs them: page bridge, remote screen, service, accessibility keys, stand-in. */
@RunWith(RobolectricTestRunner::class)
class HardwareRemoteTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * An external gamepad and joystick with descriptor "D" and id 5, the same descriptor the
     * service is started for.
     */
    private val remote = device("D", 5)

    private fun device(descriptor: String, id: Int) =
        InputDeviceBuilder.newBuilder().setId(id).setDescriptor(descriptor).setExternal(true).setSources(InputDevice.SOURCE_GAMEPAD or InputDevice.SOURCE_JOYSTICK).build()

    /**
     * The down time is the uptime plus ++presses, so every call is a new press even though the
     * clock stands still. The device is set on the shadow because the constructor only takes its
     * id.
     */
    private fun key(code: Int, from: InputDevice = remote, down: Boolean = true) =
        KeyEvent(SystemClock.uptimeMillis() + ++presses, SystemClock.uptimeMillis(), if (down) KeyEvent.ACTION_DOWN else KeyEvent.ACTION_UP, code, 0, 0, from.id, 0).also { Shadow.extract<ShadowInputEvent>(it).setDevice(from) }

    /**
     * findViewsWithText matches substrings, so "Start" would also find "Start button test". The
     * exact-text filter picks the intended view.
     */
    private fun Activity.tap(label: String) = ArrayList<View>().also { window.decorView.findViewsWithText(it, label, View.FIND_VIEWS_WITH_TEXT) }
        .first { (it as TextView).text == label }.performClick()

    // Android binds the accessibility service and hands it its connection, as the system does.
    private fun access(info: AccessibilityServiceInfo? = null) = Robolectric.setupService(DaldatroAccessibilityService::class.java).also {
        // The connection reports the given service info (null by default) under connection id 7.
        // Idling the main looper lets the service finish connecting before keys are sent.
        IAccessibilityServiceClient.Stub.asInterface(it.onBind(Intent())).init(object : IAccessibilityServiceConnection.Default() {
            override fun getServiceInfo() = info
        }, 7, null)
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun start(mode: String, id: String = "") {
        Robolectric.buildService(HardwareRemoteService::class.java, HardwareRemoteService.intent(app, id, "Den", "D", mode)).create().startCommand(0, 1)
        // Only a start without a player id waits for the active phase. A start with an id returns
        // at once.
        if (id.isEmpty()) until { HardwareRemoteService.latest?.phase == "active" }
    }

    private fun bridge(main: MainActivity, json: String): String {
        main.page().post(json)
        shadowOf(Looper.getMainLooper()).idle()
        // The bridge answers by evaluating JavaScript on the page, so the last evaluated script is
        // the reply, or "" if there was none.
        return main.page().lastEvaluatedJavascript ?: ""
    }

    @Before fun pair() {
        OriginHost.pair(TOKEN)
        OriginHost.player("", "Den", hardwareRemote = true, nativeGamepad = true)
        // The cookie is set on the origin so the remote can find the pairing when it starts.
        CookieManager.getInstance().setCookie(BuildConfig.DALDATRO_ORIGIN, "daldatro_media_remote=$TOKEN")
    }

    /**
     * Stopping after every test keeps the static running and latest state from carrying over.
     */
    @After fun stop() { HardwareRemoteService.stop() }

    @Test fun j11BrowserRemote() {
        val keys = access()
        start("browser")
        assertTrue(keys.onKeyEvent(key(KeyEvent.KEYCODE_DPAD_UP)))
        keys.onKeyEvent(key(KeyEvent.KEYCODE_DPAD_UP, down = false))
        // A press and release send "up" to the host exactly once.
        until { OriginHost.keys == listOf("up") }
        RemoteBindingStore(app, "D").save(listOf(RemoteButtonBinding("up", KeyEvent.KEYCODE_DPAD_UP, 0, "openSearch")))
        // reloadBindings makes the saved binding apply to the running service without a restart.
        HardwareRemoteService.reloadBindings(app, "D")
        assertTrue(keys.onKeyEvent(key(KeyEvent.KEYCODE_DPAD_UP)))
        until { OriginHost.keys == listOf("up", "openSearch") }
        // Keys from another device ("E") are not consumed.
        assertFalse(keys.onKeyEvent(key(KeyEvent.KEYCODE_DPAD_DOWN, device("E", 6))))

        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        bridge(main, """{"type":"openHardwareRemote","requestId":"r1","playerId":"player-1234","playerName":"Den"}""")
        // The remote screen is built from the intent that the bridge request started.
        val screen = Robolectric.buildActivity(HardwareRemoteActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()
        screen.dispatchKeyEvent(key(KeyEvent.KEYCODE_DPAD_CENTER))
        screen.tap("Stop")
        screen.tap("Start")
        // The service started from the screen carries player-1234. The status that follows reports
        // stopped with a could-not-start message for Den.
        Robolectric.buildService(HardwareRemoteService::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 2)
        val status = bridge(main, """{"type":"getHardwareRemoteStatus","requestId":"r2"}""")
        assertTrue(status, status.contains("\"phase\":\"stopped\"") && status.contains("could not start for Den"))
    }

    @Test fun j12GameController() {
        val keys = access()
        start("game")
        val screen = Robolectric.buildActivity(HardwareRemoteActivity::class.java).setup()
        assertTrue(keys.onKeyEvent(key(KeyEvent.KEYCODE_BUTTON_A)))
        // A quiet hat sample (0) comes first so directions are armed. -1 then holds up, slot 4,
        // next to button A in slot 8.
        listOf(0f, -1f).forEach { y ->
            screen.get().dispatchGenericMotionEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 1, arrayOf(MotionEvent.PointerProperties()),
                arrayOf(MotionEvent.PointerCoords().apply { setAxisValue(MotionEvent.AXIS_HAT_Y, y) }), 0, 0, 1f, 1f, 5, 0, InputDevice.SOURCE_JOYSTICK, 0)
                .also { Shadow.extract<ShadowInputEvent>(it).setDevice(remote) })
        }
        // Reads the 12 control values of the latest game input the host received, or null before
        // any arrive.
        fun sent() = OriginHost.gameInputs.lastOrNull()?.optJSONArray("controls")?.let { c -> List(12) { c.getJSONObject(it).getInt("value") } }
        assertEquals(listOf(0, 0, 0, 0, 1, 0, 0, 0, 1, 0, 0, 0), HardwareRemoteService.running!!.gamepad.frame())
        until { sent() == listOf(0, 0, 0, 0, 1, 0, 0, 0, 1, 0, 0, 0) }
        // The screen leaves the front with up held: the direction is released, the held button stays.
        screen.pause().stop()
        until { sent() == listOf(0, 0, 0, 0, 0, 0, 0, 0, 1, 0, 0, 0) }
        HardwareRemoteService.stop()
        // Stopping the service ends with a releaseAll message to the host.
        until { OriginHost.gameInputs.last().optBoolean("releaseAll") }
    }

    @Test fun j13ButtonTest() {
        val keys = access()
        start("browser")
        val screen = Robolectric.buildActivity(HardwareRemoteActivity::class.java).setup().get()
        screen.tap("Start button test")
        keys.onKeyEvent(key(KeyEvent.KEYCODE_DPAD_DOWN))
        keys.onKeyEvent(key(KeyEvent.KEYCODE_A))
        // Advances the main looper by a second so posted work, including the report text, runs
        // before it is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        val report = ArrayList<View>().also { screen.window.decorView.findViewsWithText(it, "Daldatro remote button test", View.FIND_VIEWS_WITH_TEXT) }
            .single().let { (it as TextView).text.toString() }
        assertTrue(report, report.contains("keyCode=20, scanCode=0, repeat=0, mapped=down, action=down, queued to connection"))
        // KEYCODE_A (29) produces text, so it is counted but never listed.
        assertTrue(report, report.contains("Text-producing key presses omitted: 1") && !report.contains("keyCode=29"))
    }

    @Test fun j14Diagnostics() {
        // The service reports capabilities 8 and flags 32, so key filtering is available, and the
        // enabled service from com.other also asks for button filtering.
        access(AccessibilityServiceInfo().apply { capabilities = 8; flags = 32 })
        shadowOf(app.getSystemService(AccessibilityManager::class.java)).setEnabledAccessibilityServiceList(listOf(AccessibilityServiceInfo().apply {
            flags = 32
            resolveInfo = ResolveInfo().apply { serviceInfo = ServiceInfo().apply { packageName = "com.other"; name = "Keys"; nonLocalizedLabel = "Other" } }
        }))
        val screen = Robolectric.buildActivity(HardwareRemoteActivity::class.java).setup().get()
        val conflict = "Another Accessibility service requests button filtering: Other (com.other). Only disable it if you do not rely on it."
        // The conflict line appears exactly once on the screen.
        assertEquals(1, ArrayList<View>().also { screen.window.decorView.findViewsWithText(it, conflict, View.FIND_VIEWS_WITH_TEXT) }.size)
        screen.tap("Copy diagnostics")
        val copied = app.getSystemService(ClipboardManager::class.java).primaryClip!!.getItemAt(0).text.toString()
        assertTrue(copied, copied.startsWith("Daldatro hardware remote diagnostics\nApp: 0.45.0-pilot-debug; Android API: 35\nResult: CONFLICT"))
    }

    @Test fun j15ButtonMapping() {
        val keys = access()
        start("browser")
        val screen = Robolectric.buildActivity(HardwareRemoteActivity::class.java).setup().get()
        screen.dispatchKeyEvent(key(KeyEvent.KEYCODE_DPAD_CENTER))
        screen.tap("Button mapping")
        val open = shadowOf(screen).nextStartedActivity
        // The mapping screen is opened for the same device descriptor as the running remote.
        assertEquals("D", open.getStringExtra("device_descriptor"))
        val mapping = Robolectric.buildActivity(RemoteMappingActivity::class.java, open).setup().get()
        mapping.tap("Press a remote button to assign")
        // While a button is being captured, both down and up are consumed.
        assertTrue(keys.onKeyEvent(key(KeyEvent.KEYCODE_DPAD_UP)) && keys.onKeyEvent(key(KeyEvent.KEYCODE_DPAD_UP, down = false)))
        assertEquals("Button received. Choose an action to save, or cancel to leave it unchanged.",
            ArrayList<View>().also { mapping.window.decorView.findViewsWithText(it, "Button received", View.FIND_VIEWS_WITH_TEXT) }.single().let { (it as TextView).text })
        keys.onKeyEvent(key(KeyEvent.KEYCODE_DPAD_DOWN))
        // The captured up press never reaches the host. Only the later down is forwarded.
        until { OriginHost.keys == listOf("down") }
    }

    @Test fun j16StatusAndStop() {
        start("browser")
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertTrue(bridge(main, """{"type":"getHardwareRemoteStatus","requestId":"s1"}""").contains("\"phase\":\"active\""))
        assertTrue(bridge(main, """{"type":"stopHardwareRemote","requestId":"s2"}""").contains("\"phase\":\"stopped\",\"message\":\"Hardware remote stopped.\""))
        // After the stop request the host sees no open connection.
        until { OriginHost.connections() == 0 }
    }
}
