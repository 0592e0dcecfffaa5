/*
 * Holds at most one gesture authority, tied to a session and a capture size, and lets callers
 * check later whether a snapshot they took is still the live one. authorize and clear run under
 * the object lock and bump a generation counter on every new or dropped authority. snapshot and
 * isCurrent read the volatile field without locking.
 */
package xyz.daldatro.companion

internal class GestureAuthorityGate {
    private var generation = 0L

    @Volatile
    private var current: GestureAuthority? = null

    @Synchronized
    fun authorize(
        sessionId: String,
        expiresAt: Long,
        captureWidth: Int,
        captureHeight: Int,
        now: Long
    ): GestureAuthority? {
        // A blank session, an expiry at or before now, or any side under 1 pixel drops the current
        // authority, so an old one does not stay in place.
        if (sessionId.isBlank() || expiresAt <= now || minOf(captureWidth, captureHeight) < 1) {
            clear()
            return null
        }

        val existing = current
        current = if (
            existing?.sessionId == sessionId &&
            existing.captureWidth == captureWidth &&
            existing.captureHeight == captureHeight
        ) {
            // The same session and size only extends the expiry and keeps the generation, so
            // snapshots taken earlier still pass isCurrent.
            existing.copy(expiresAt = expiresAt)
        } else {
            generation += 1
            GestureAuthority(
                sessionId = sessionId,
                expiresAt = expiresAt,
                captureWidth = captureWidth,
                captureHeight = captureHeight,
                generation = generation
            )
        }
        return current
    }

    @Synchronized
    fun clear() {
        // Every clear moves the generation on, so a snapshot from before the clear never matches a
        // later authority.
        generation += 1
        current = null
    }

    fun snapshot(): GestureAuthority? = current

    fun isCurrent(snapshot: GestureAuthority, sessionId: String, now: Long): Boolean {
        val latest = current ?: return false
        return latest.generation == snapshot.generation &&
            latest.sessionId == sessionId &&
            latest.captureWidth == snapshot.captureWidth &&
            latest.captureHeight == snapshot.captureHeight &&
            latest.expiresAt > now
    }
}
