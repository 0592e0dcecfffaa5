package xyz.daldatro.companion

import android.accessibilityservice.AccessibilityService
import android.accessibilityservice.AccessibilityServiceInfo
import android.content.Context
import android.content.Intent
import android.os.SystemClock
import android.view.KeyEvent
import android.view.accessibility.AccessibilityEvent
import android.view.accessibility.AccessibilityManager

class DaldatroAccessibilityService : AccessibilityService() {
    override fun onAccessibilityEvent(event: AccessibilityEvent?) = Unit

    override fun onInterrupt() = Unit

    override fun onServiceConnected() {
        super.onServiceConnected()
        keys = this
    }

    override fun onUnbind(intent: Intent?): Boolean {
        if (keys === this) keys = null
        return super.onUnbind(intent)
    }

    /**
     * Hardware keys reach Daldatro here, while any app is in front. Button learning wins over the
     * running remote; a key neither takes goes on to Android.
     */
    public override fun onKeyEvent(event: KeyEvent): Boolean {
        val device = event.device
        if (device == null || event.action !in setOf(KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP)) return false
        // Built as RemoteMappingActivity.dispatchKeyEvent builds it.
        val input = HardwareKeyInput(
            device.descriptor,
            device.id,
            device.isExternal,
            device.isVirtual || event.flags and KeyEvent.FLAG_VIRTUAL_HARD_KEY != 0,
            event.keyCode,
            event.action == KeyEvent.ACTION_DOWN,
            event.repeatCount,
            event.isCanceled,
            event.downTime,
            event.scanCode,
            event.isPrintingKey,
        )
        if (RemoteButtonLearner.handle(input, SystemClock.uptimeMillis())) return true
        return HardwareRemoteService.running?.key(input) == true
    }

    companion object {
        // The connected instance that filters keys; null while Android has it unbound.
        @Volatile private var keys: DaldatroAccessibilityService? = null

        /** What Android reports about key filtering: this service's own info and every enabled service. */
        fun hardwareAccess(context: Context): HardwareAccessDiagnostic {
            val service = keys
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
