/*
 * Whether a key was consumed, the key sent if any, and its mapping.
 */
package xyz.daldatro.companion

data class HardwareKeyDecision(
    val consumed: Boolean,
    val key: String? = null,
    val mappedKey: String? = null
)
