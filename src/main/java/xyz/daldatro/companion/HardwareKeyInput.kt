package xyz.daldatro.companion

import android.view.KeyEvent

/**
 * Equality compares every field; omitted optional fields default to zero or false.
 */
data class HardwareKeyInput(
    val descriptor: String,
    val deviceId: Int,
    val external: Boolean,
    val virtual: Boolean,
    val keyCode: Int,
    val down: Boolean,
    val repeat: Int = 0,
    val cancelled: Boolean = false,
    val downTime: Long = 0L,
    val scanCode: Int = 0,
    val printing: Boolean = false
) {
    companion object {
        /**
         * Only key presses and releases with a source device give an input. A virtual device or a
         * virtual hard key is reported as virtual.
         */
        fun from(event: KeyEvent): HardwareKeyInput? {
            val device = event.device ?: return null
            if (event.action !in setOf(KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP)) return null
            return HardwareKeyInput(
                device.descriptor,
                device.id,
                device.isExternal,
                device.isVirtual ||
                    event.flags and KeyEvent.FLAG_VIRTUAL_HARD_KEY != 0,
                event.keyCode,
                event.action == KeyEvent.ACTION_DOWN,
                event.repeatCount,
                event.isCanceled,
                event.downTime,
                event.scanCode,
                event.isPrintingKey,
            )
        }
    }
}
