/*
 * Holds a session's expiry time, capture dimensions and generation number.
 */
package xyz.daldatro.companion

internal data class GestureAuthority(
    val sessionId: String,
    val expiresAt: Long,
    val captureWidth: Int,
    val captureHeight: Int,
    val generation: Long,
)
