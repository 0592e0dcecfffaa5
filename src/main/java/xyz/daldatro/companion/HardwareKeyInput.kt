package xyz.daldatro.companion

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
)
