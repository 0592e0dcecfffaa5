package xyz.daldatro.companion

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.InputDevice
import android.view.KeyEvent
import android.view.MotionEvent
import android.widget.Button
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.view.isVisible

/**
 * The remote screen the page opens for one player: button-access diagnostics, the remote chosen
 * by its first key press, browser or game-controller mode, Start/Stop of HardwareRemoteService,
 * the button test and the way to button mapping.
 */
class HardwareRemoteActivity : AppCompatActivity() {
    // Refreshes the status, countdown and report once a second while the screen is in front.
    private val handler = Handler(Looper.getMainLooper())
    private val tick = object : Runnable {
        override fun run() {
            render()
            handler.postDelayed(this, 1_000L)
        }
    }
    private var playerId = ""
    private var playerName = ""
    private var descriptor = ""
    private lateinit var diagnostic: TextView
    private lateinit var remote: TextView
    private lateinit var mode: Spinner
    private lateinit var status: TextView
    private lateinit var report: TextView
    private lateinit var toggle: Button
    private lateinit var mapping: Button

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        playerId = intent.getStringExtra(EXTRA_PLAYER_ID).orEmpty()
        playerName = intent.getStringExtra(EXTRA_PLAYER_NAME).orEmpty().ifBlank { "your screen" }
        val body = NativeUi.page(this)
        body.addView(NativeUi.eyebrow(this, "Hardware remote"))
        body.addView(NativeUi.heading(this, "Control $playerName with a remote", 28f))
        diagnostic = NativeUi.body(this, "")
        body.addView(diagnostic)
        body.addView(NativeUi.button(this, "Copy diagnostics", outlined = true) {
            val text = DaldatroAccessibilityService.hardwareAccess(this).report(packageName, BuildConfig.VERSION_NAME, Build.VERSION.SDK_INT)
            getSystemService(ClipboardManager::class.java).setPrimaryClip(ClipData.newPlainText("Daldatro diagnostics", text))
            Toast.makeText(this, "Diagnostics copied.", Toast.LENGTH_SHORT).show()
        })
        body.addView(NativeUi.button(this, "Accessibility settings", outlined = true) {
            startActivity(SetupActivity.settingsIntent(this, "touch"))
        })
        remote = NativeUi.body(this, "Press a button on your remote", NativeUi.focus)
        body.addView(remote)
        mode = NativeUi.selector(this, listOf("Browser remote", "Game controller"))
        mode.contentDescription = "Remote mode"
        body.addView(mode)
        status = NativeUi.body(this, "", NativeUi.text)
        body.addView(status)
        body.addView(NativeUi.button(this, "Start button test", outlined = true) {
            HardwareRemoteService.running?.startButtonTest()
            render()
        })
        report = NativeUi.body(this, "")
        body.addView(report)
        mapping = NativeUi.button(this, "Button mapping", outlined = true) {
            startActivity(Intent(this, RemoteMappingActivity::class.java).putExtra("device_descriptor", descriptor))
        }
        body.addView(mapping)
        toggle = NativeUi.button(this, "Start") {
            if (HardwareRemoteService.running != null) HardwareRemoteService.stop()
            else if (descriptor.isNotBlank()) ContextCompat.startForegroundService(
                this,
                HardwareRemoteService.intent(this, playerId, playerName, descriptor, if (mode.selectedItemPosition == 1) "game" else "browser"),
            )
            render()
        }
        setContentView(NativeUi.screen(this, "Hardware remote", body, toggle, ::finish))
    }

    override fun onResume() {
        super.onResume()
        // Read again on return from Accessibility settings.
        diagnostic.text = DaldatroAccessibilityService.hardwareAccess(this).message(packageName)
        tick.run()
    }

    override fun onPause() {
        handler.removeCallbacks(tick)
        // Joystick motion stops arriving once this screen leaves the front, so a held direction is released.
        HardwareRemoteService.running?.clearMotion()
        super.onPause()
    }

    private fun render() {
        val service = HardwareRemoteService.running
        val now = SystemClock.uptimeMillis()
        remote.text = if (descriptor.isBlank()) "Press a button on your remote" else "Remote selected. Mappings and the button test apply to it."
        mapping.isEnabled = descriptor.isNotBlank()
        toggle.isEnabled = descriptor.isNotBlank() || service != null
        toggle.text = if (service != null) "Stop" else "Start"
        status.text = listOfNotNull(
            HardwareRemoteService.latest?.message ?: "Hardware remote is off.",
            service?.takeIf { it.mode == "game" }?.gamepad?.lastInput,
        ).joinToString("\n")
        report.text = (service?.buttonTest ?: HardwareButtonTest()).report(now)
        report.isVisible = service?.mode != "game"
    }

    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        val device = event.device
        // The first key from an external, non-virtual device selects that remote.
        if (descriptor.isBlank() && device != null && device.isExternal && !device.isVirtual) {
            descriptor = device.descriptor
            render()
            return true
        }
        return super.dispatchKeyEvent(event)
    }

    override fun dispatchGenericMotionEvent(event: MotionEvent): Boolean {
        val device = event.device
        val service = HardwareRemoteService.running
        // The D-pad and left stick of a game controller arrive as joystick motion, only while this
        // screen is in front.
        if (device != null && service?.mode == "game" && event.isFromSource(InputDevice.SOURCE_JOYSTICK) && event.action == MotionEvent.ACTION_MOVE) {
            service.motion(
                device.descriptor, device.isExternal, device.isVirtual,
                event.getAxisValue(MotionEvent.AXIS_HAT_X), event.getAxisValue(MotionEvent.AXIS_HAT_Y),
                event.getAxisValue(MotionEvent.AXIS_X), event.getAxisValue(MotionEvent.AXIS_Y),
            )
            render()
            return true
        }
        return super.dispatchGenericMotionEvent(event)
    }

    companion object {
        const val EXTRA_PLAYER_ID = "player_id"
        const val EXTRA_PLAYER_NAME = "player_name"
    }
}
