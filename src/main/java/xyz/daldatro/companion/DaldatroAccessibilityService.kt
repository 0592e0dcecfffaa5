package xyz.daldatro.companion

import android.accessibilityservice.AccessibilityService
import android.accessibilityservice.GestureDescription
import android.content.Intent
import android.graphics.Path
import android.view.accessibility.AccessibilityEvent

class DaldatroAccessibilityService : AccessibilityService() {
    override fun onAccessibilityEvent(event: AccessibilityEvent?) = Unit

    override fun onInterrupt() = Unit

    // Cast gestures: CastService reaches the instance Android has connected, and only while it is.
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
    }
}
