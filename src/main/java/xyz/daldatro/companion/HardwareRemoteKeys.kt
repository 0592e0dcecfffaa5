/*
 * Turns Android key events from one external, non-virtual input device, picked by its descriptor
 * string, into named remote commands, and sets a boolean decision flag on each event. activate
 * opens a session: it bumps the epoch, clears the repeat and select state, and keeps only override
 * bindings whose command appears in RemoteButtonBindings.actions. stop closes the session. handle
 * records held keys by device and key code together with their session epoch, so a key pressed
 * before a session change is swallowed until it is released. All state is guarded by the instance
 * lock. scopedCookies separately trims a cookie header.
 */
package xyz.daldatro.companion

import android.view.KeyEvent

class HardwareRemoteKeys {
    /**
     * at is refreshed on every down or repeat, and epoch is the session in which the press was
     * seen.
     */
    private data class Held(val descriptor: String, var at: Long, val epoch: Int)
    private var descriptor = ""
    private var enabled = false
    /**
     * Raised by both activate and stop, so held entries from any earlier session no longer match.
     */
    private var epoch = 0
    private data class SelectPress(val deviceId: Int, val downTime: Long)
    private var lastSelectPress: SelectPress? = null
    /**
     * Keyed by key code and scan code, and checked before the default mapping.
     */
    private var bindings: Map<Pair<Int, Int>, String> = emptyMap()
    /**
     * Keyed by device id and key code, and capped at 256 entries by handle.
     */
    private val held = LinkedHashMap<Pair<Int, Int>, Held>()
    /**
     * Keyed by key code only; holds the time of the last emitted command.
     */
    private val lastRepeat = LinkedHashMap<Int, Long>()

    @Synchronized
    fun activate(value: String, overrides: Map<Pair<Int, Int>, String> = emptyMap()) {
        require(value.isNotBlank() && value.length <= 512)
        epoch += 1
        descriptor = value
        enabled = true
        lastRepeat.clear()
        lastSelectPress = null
        bindings = overrides
            .filterValues { RemoteButtonBindings.actions.containsKey(it) }
    }

    @Synchronized
    fun stop() {
        epoch += 1
        enabled = false
        descriptor = ""
        lastRepeat.clear()
        lastSelectPress = null
    }

    @Synchronized
    fun hasHeld(now: Long): Boolean {
        // An entry whose last down was more than 10,000 ms ago is dropped: at=1000 with now=11001
        // is removed.
        held.entries.removeAll { now - it.value.at > 10_000 }
        return held.isNotEmpty()
    }

    @Synchronized
    fun handle(input: HardwareKeyInput, now: Long): HardwareKeyDecision {
        // Called only to prune stale entries; the result is ignored.
        hasHeld(now)
        val key = input.deviceId to input.keyCode
        // A release sets the flag only when it ends a tracked press from the same descriptor, and
        // this works even after stop.
        if (!input.down) {
            val active = held[key]
            if (active?.descriptor == input.descriptor &&
                input.external &&
                !input.virtual
            ) {
                held.remove(key)
                return HardwareKeyDecision(true)
            }
            return HardwareKeyDecision(false)
        }
        val active = held[key]
        // A key still held from an earlier session is swallowed until released.
        if (active?.descriptor == input.descriptor &&
            input.external &&
            !input.virtual &&
            active?.epoch != epoch
        ) return HardwareKeyDecision(true)
        if (!enabled || !input.external || input.virtual || input.descriptor != descriptor) {
            return HardwareKeyDecision(false)
        }
        // New keys are refused once 256 are tracked.
        if (active == null && held.size >= 256) return HardwareKeyDecision(false)
        // A repeat without a tracked press started before activation; mark it as belonging to a past session.
        if (active == null && input.repeat > 0) {
            // The earlier epoch makes later repeats take the swallow branch above until release.
            held[key] = Held(input.descriptor, now, epoch - 1)
            return HardwareKeyDecision(true)
        }
        // Refreshing at keeps a key held through auto-repeat from being pruned.
        held[key] = Held(input.descriptor, now, epoch)
        if (input.cancelled) return HardwareKeyDecision(true)
        // Keys with no binding or mapping still set the flag but emit no command.
        val command = bindings[input.keyCode to input.scanCode] ?: mapping[input.keyCode]
            ?: return HardwareKeyDecision(true)
        if (command == "none") return HardwareKeyDecision(true, mappedKey = command)
        if (input.repeat > 0) {
            if (command !in repeatable) return HardwareKeyDecision(true, mappedKey = command)
            // The halved minimum stops now - previous from overflowing, so the first repeat
            // passes. After an emit at 1000, a repeat at 1100 is held back and one at 1150 is
            // emitted.
            val previous = lastRepeat[input.keyCode] ?: (Long.MIN_VALUE / 2)
            if (now - previous < 140) return HardwareKeyDecision(true, mappedKey = command)
        }
        // A command outside the repeatable set fires once per press. A second down on a key that
        // is already held is ignored, and so is a down with the same device and downTime as the
        // last one that emitted.
        if (command !in repeatable) {
            val activeSelect = active?.descriptor == input.descriptor
            val systemSelect = input.downTime > 0 &&
                lastSelectPress == SelectPress(input.deviceId, input.downTime)
            if (activeSelect || systemSelect) {
                return HardwareKeyDecision(true, mappedKey = command)
            }
            if (input.downTime > 0) {
                lastSelectPress = SelectPress(input.deviceId, input.downTime)
            }
        }
        // Also set on the first press, so repeats within 140 ms of it are held back.
        lastRepeat[input.keyCode] = now
        return HardwareKeyDecision(true, command, command)
    }

    companion object {
        val mapping = mapOf(
            KeyEvent.KEYCODE_DPAD_UP to "up",
            KeyEvent.KEYCODE_DPAD_DOWN to "down",
            KeyEvent.KEYCODE_DPAD_LEFT to "left",
            KeyEvent.KEYCODE_DPAD_RIGHT to "right",
            KeyEvent.KEYCODE_DPAD_CENTER to "select",
            KeyEvent.KEYCODE_ENTER to "select",
            KeyEvent.KEYCODE_BUTTON_A to "select",
            KeyEvent.KEYCODE_NUMPAD_ENTER to "select",
            KeyEvent.KEYCODE_BACK to "back",
            KeyEvent.KEYCODE_ESCAPE to "back",
            KeyEvent.KEYCODE_HOME to "home",
            KeyEvent.KEYCODE_MENU to "menu",
            KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE to "playPause",
            KeyEvent.KEYCODE_MEDIA_PLAY to "play",
            KeyEvent.KEYCODE_MEDIA_PAUSE to "pause",
            KeyEvent.KEYCODE_MEDIA_REWIND to "rewind",
            KeyEvent.KEYCODE_MEDIA_FAST_FORWARD to "fastForward",
            KeyEvent.KEYCODE_MEDIA_STOP to "stop",
            KeyEvent.KEYCODE_VOLUME_UP to "volumeUp",
            KeyEvent.KEYCODE_VOLUME_DOWN to "volumeDown",
            KeyEvent.KEYCODE_VOLUME_MUTE to "mute",
            KeyEvent.KEYCODE_MUTE to "mute",
            KeyEvent.KEYCODE_CHANNEL_UP to "channelUp",
            KeyEvent.KEYCODE_CHANNEL_DOWN to "channelDown"
        )
        /**
         * Only these commands emit again on repeat, spaced at least 140 ms apart.
         */
        private val repeatable = setOf(
            "up", "down", "left", "right", "volumeUp", "volumeDown",
            "rewind", "fastForward"
        )

        // Keeps only the remote's own cookies, and only when a remote id cookie of plausible length is present.
        fun scopedCookies(value: String?): String? {
            // Rejects header injection and oversized input.
            if (value == null || value.length > 16_384 || value.any { it == '\r' || it == '\n' }) {
                return null
            }
            val names = setOf("daldatro_media_remote", "tesla_media_route")
            val allowed = value
                .split(';')
                .map { it.trim() }
                .filter { it.substringBefore('=') in names }
            // Returns null unless a daldatro_media_remote cookie with a 20 to 256 character value
            // is present. For example, "daldatro_media_remote=abc" yields null. The other allowed
            // name is kept only beside it.
            return allowed
                .takeIf {
                    it.any { cookie ->
                        cookie.startsWith("daldatro_media_remote=") &&
                            cookie.substringAfter('=').length in 20..256
                    }
                }
                ?.joinToString("; ")
        }
    }
}
