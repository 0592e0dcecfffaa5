package xyz.daldatro.companion

import android.accessibilityservice.AccessibilityService
import android.view.accessibility.AccessibilityEvent

class DaldatroAccessibilityService : AccessibilityService() {
    override fun onAccessibilityEvent(event: AccessibilityEvent?) = Unit

    override fun onInterrupt() = Unit
}
