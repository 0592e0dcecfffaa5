/*
 * Package, label and raw accessibility bits of one enabled service.
 */
package xyz.daldatro.companion

data class HardwareAccessService(
    val packageName: String,
    val label: String,
    val capabilities: Int,
    val flags: Int
)
