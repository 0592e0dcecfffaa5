package xyz.daldatro.companion

import android.accessibilityservice.AccessibilityService
import android.accessibilityservice.AccessibilityServiceInfo
import android.accessibilityservice.GestureDescription
import android.content.Context
import android.content.Intent
import android.graphics.Path
import android.os.SystemClock
import android.view.KeyEvent
import android.view.accessibility.AccessibilityEvent
import android.view.accessibility.AccessibilityManager

class DaldatroAccessibilityService : AccessibilityService() {
    override fun onAccessibilityEvent(event: AccessibilityEvent?) = Unit

    override fun onInterrupt() = Unit

    // CastService and the button-access diagnostic reach the instance Android has connected, and
    // only while it is.
    public override fun onServiceConnected() {
        super.onServiceConnected()
        connected = this
    }

    override fun onUnbind(intent: Intent?): Boolean {
        if (connected === this) connected = null
        return super.onUnbind(intent)
    }

    override fun onDestroy() {
        if (connected === this) connected = null
        super.onDestroy()
    }

    /**
     * Hardware keys reach Daldatro here, while any app is in front. Button learning wins over the
     * running remote; a key neither takes goes on to Android.
     */
    public override fun onKeyEvent(event: KeyEvent): Boolean {
        val input = HardwareKeyInput.from(event) ?: return false
        if (RemoteButtonLearner.handle(input, SystemClock.uptimeMillis())) return true
        return HardwareRemoteService.running?.key(input) == true
    }

    fun tap(point: TouchPoint): Boolean =
        gesture(Path().apply { moveTo(point.x, point.y) }, TAP_MS)

    fun stroke(points: List<TouchPoint>): Boolean =
        gesture(Path().apply {
            moveTo(points.first().x, points.first().y)
            points.drop(1).forEach { lineTo(it.x, it.y) }
        }, STROKE_MS)

    fun perform(action: RemoteSystemAction): Boolean = performGlobalAction(
        when (action) {
            RemoteSystemAction.NOTIFICATIONS -> GLOBAL_ACTION_NOTIFICATIONS
            RemoteSystemAction.BACK -> GLOBAL_ACTION_BACK
            RemoteSystemAction.HOME -> GLOBAL_ACTION_HOME
            RemoteSystemAction.RECENTS -> GLOBAL_ACTION_RECENTS
        },
    )

    private fun gesture(path: Path, durationMs: Long): Boolean = dispatchGesture(
        GestureDescription.Builder().addStroke(GestureDescription.StrokeDescription(path, 0, durationMs)).build(),
        null,
        null,
    )

    companion object {
        private const val TAP_MS = 50L
        private const val STROKE_MS = 300L

        @Volatile var connected: DaldatroAccessibilityService? = null

        /** What Android reports about key filtering: this service's own info and every enabled service. */
        fun hardwareAccess(context: Context): HardwareAccessDiagnostic {
            val service = connected
            val info = service?.serviceInfo
            val enabled = runCatching {
                (context.getSystemService(Context.ACCESSIBILITY_SERVICE) as AccessibilityManager)
                    .getEnabledAccessibilityServiceList(AccessibilityServiceInfo.FEEDBACK_ALL_MASK)
                    .map {
                        HardwareAccessService(
                            it.resolveInfo?.serviceInfo?.packageName.orEmpty(),
                            it.resolveInfo?.loadLabel(context.packageManager)?.toString().orEmpty(),
                            it.capabilities,
                            it.flags,
                        )
                    }
            }
            return HardwareAccessDiagnostic(service != null, info?.capabilities, info?.flags, enabled.getOrDefault(emptyList()), enabled.isFailure)
        }
    }
}
