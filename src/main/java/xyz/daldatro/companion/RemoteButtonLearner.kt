/*
 * Captures the next fresh key press from one chosen external device and hands it to a callback,
 * consuming keys so that the learning press does nothing else. start arms a ten-second window for
 * a device descriptor, and handle, fed every key event, returns true when the event must be
 * consumed. Each down seen is remembered in releases by device id and key code, so its repeats and
 * release stay consumed after learning ends, until hasHeld prunes entries older than ten seconds.
 * All methods synchronize on the object because they share this state.
 */
package xyz.daldatro.companion

object RemoteButtonLearner {
    private var descriptor = ""; private var startedAt = 0L; private var expiresAt = 0L; private var callback: ((HardwareKeyInput) -> Unit)? = null
    // Keys swallowed while learning, so their repeats and releases are swallowed too.
    private data class Held(val descriptor: String, val seenAt: Long, val downTime: Long); private val releases = linkedMapOf<Pair<Int, Int>, Held>()
    /**
     * A second start replaces the earlier descriptor and callback without invoking the old
     * callback; held keys are kept.
     */
    @Synchronized fun start(selected: String, now: Long, learned: (HardwareKeyInput) -> Unit) { descriptor = selected; startedAt = now; expiresAt = now + 10_000L; callback = learned }
    /**
     * startedAt and releases are left alone, so keys already held stay consumed.
     */
    @Synchronized fun cancel() { descriptor = ""; callback = null; expiresAt = 0L }
    /**
     * With now 25000, an entry seen at 14999 is dropped and one seen at 15000 kept.
     */
    @Synchronized fun hasHeld(now: Long): Boolean { releases.entries.removeAll { now - it.value.seenAt > 10_000L }; return releases.isNotEmpty() }
    @Synchronized fun handle(input: HardwareKeyInput, now: Long): Boolean {
        hasHeld(now); val code = input.deviceId to input.keyCode
        // These held-key checks run even when no learning session is active.
        if (!input.down && input.external && !input.virtual && releases[code]?.descriptor == input.descriptor) { releases.remove(code); return true }
        // Repeats do not refresh seenAt, so a key held past ten seconds stops being consumed.
        if (input.down && input.external && !input.virtual && releases[code]?.descriptor == input.descriptor) return true
        // Other key codes from the same physical press (same device and down time) are swallowed as well.
        if (input.down && input.external && !input.virtual && input.downTime > 0L && releases.any { it.key.first == input.deviceId && it.value.descriptor == input.descriptor && it.value.downTime == input.downTime }) { releases[code] = Held(input.descriptor, now, input.downTime); return true }
        // Outside a session, after expiry, or for virtual, non-external, printing or other-device
        // keys, the event passes through.
        if (callback == null || now >= expiresAt || !input.external || input.virtual || input.printing || input.descriptor != descriptor) return false
        // Recording comes before the checks below, so an early or learning press still has its
        // release consumed.
        if (input.down) releases[code] = Held(input.descriptor, now, input.downTime)
        // Ignore presses that began before learning started.
        if (input.downTime > 0L && input.downTime < startedAt) return true
        // The callback is copied before cancel clears it and runs after the session ends.
        if (input.down && input.repeat == 0 && !input.cancelled) { val action = callback; cancel(); action?.invoke(input) }
        return true
    }
}
