/*
 * Tracks the buttons and directions of one selected external controller and turns them into a
 * 12-slot on/off frame. key() records presses of matching hardware keys in a held map keyed by
 * device id and key code. motion() writes hat and left-stick directions into slots 4–7, but only
 * after the axes have been seen at rest. activate, a change in setReady and stop each bump epoch
 * and clear motion, so keys held from before stop counting in frame() and must be released before
 * they map again. Every public method is synchronized on the instance.
 */
package xyz.daldatro.companion

import android.view.KeyEvent
import kotlin.math.abs

class NativeGamepad {
	private var enabled = false
	/**
	 * Held entries whose epoch differs from this one are stale: frame() skips them and they block
	 * new presses of the same key until it is released.
	 */
	private var epoch = 0
	/**
	 * Stays false until one motion sample has all four axes below 0.35. Each epoch change and
	 * clearMotion reset it.
	 */
	private var neutral = false
	private var ready = false
	private var descriptor = ""
	private var nintendo = true
	/**
	 * A null index marks a key that is held but drives no slot. An epoch of epoch - 1 marks the
	 * entry stale.
	 */
	private val held = LinkedHashMap<Pair<Int, Int>, Held>()
	private data class Held(val descriptor: String, val index: Int?, val at: Long, val epoch: Int)
	/**
	 * Uses the same slot layout as index(), but motion() writes only slots 4–7.
	 */
	private val motion = IntArray(12)
	var lastInput = "Release controls, then move the D-pad and let go once to arm directions."
		private set

	@Synchronized fun activate(selected: String, nintendoLabels: Boolean = true) {
		require(selected.isNotBlank() && selected.length <= 512)
		descriptor = selected; enabled = true; nintendo = nintendoLabels
		// ready starts false, so frames stay empty until setReady(true) is called.
		ready = false; epoch++; neutral = false; motion.fill(0)
	}

	@Synchronized fun setReady(value: Boolean) {
		// Setting the same value again returns early, so the epoch and the held keys stay valid.
		if (ready == value) return
		ready = value; epoch++; neutral = false; motion.fill(0)
		lastInput = if (value) "Release controls, then move the D-pad and let go once to arm directions."
		else "Inputs released while the game connection is unavailable."
	}

	@Synchronized fun stop() { enabled = false; ready = false; descriptor = ""; epoch++; neutral = false; motion.fill(0) }

	@Synchronized fun hasHeld(now: Long): Boolean {
		// Drops only stale entries older than 10 s; current-epoch entries stay however old they
		// are. For example, a stale entry stored at 1000 is kept at now = 11000 and removed at
		// 11001.
		held.entries.removeAll { (!enabled || !ready || it.value.epoch != epoch) && now - it.value.at > 10_000L }
		return held.isNotEmpty()
	}

	private fun matches(input: HardwareKeyInput): Boolean =
		input.external && !input.virtual && input.descriptor == descriptor

	/**
	 * With nintendoLabels, A and B swap slots, as do X and Y: A maps to 8 instead of 0. Unlisted
	 * key codes give null.
	 */
	private fun index(code: Int): Int? = when (code) {
		KeyEvent.KEYCODE_BUTTON_A -> if (nintendo) 8 else 0; KeyEvent.KEYCODE_BUTTON_B -> if (nintendo) 0 else 8
		KeyEvent.KEYCODE_BUTTON_X -> if (nintendo) 9 else 1; KeyEvent.KEYCODE_BUTTON_Y -> if (nintendo) 1 else 9
		KeyEvent.KEYCODE_BACK, KeyEvent.KEYCODE_BUTTON_SELECT -> 2; KeyEvent.KEYCODE_BUTTON_START -> 3
		KeyEvent.KEYCODE_DPAD_UP -> 4; KeyEvent.KEYCODE_DPAD_DOWN -> 5; KeyEvent.KEYCODE_DPAD_LEFT -> 6; KeyEvent.KEYCODE_DPAD_RIGHT -> 7
		KeyEvent.KEYCODE_BUTTON_L1 -> 10; KeyEvent.KEYCODE_BUTTON_R1 -> 11; else -> null
	}

	@Synchronized
	fun key(input: HardwareKeyInput, now: Long): Boolean {
		hasHeld(now)
		val pair = input.deviceId to input.keyCode
		val previous = held[pair]
		// A release removes every entry with this key code and descriptor, whatever the device id,
		// and still does so after stop(). This is what unblocks stale keys.
		if (!input.down) {
			return if (input.external && !input.virtual &&
				held.any { it.key.second == input.keyCode && it.value.descriptor == input.descriptor }
			) {
				held.entries.removeAll { it.key.second == input.keyCode && it.value.descriptor == input.descriptor }; true
			} else false
		}
		// While the same key of this device is still held from an older epoch, a new press
		// gets a stale slot and stays blocked until that key is released.
		if (
			previous == null &&
			enabled &&
			matches(input) &&
			held.any { it.key.second == input.keyCode && it.value.descriptor == input.descriptor && it.value.epoch != epoch }
		) held[pair] = Held(input.descriptor, null, now, epoch - 1)
		val current = held[pair]
		// While this pair holds a stale entry, the event is consumed and the entry is left as it
		// is.
		if (current?.descriptor == input.descriptor && input.external && !input.virtual && current.epoch != epoch)
			return true
		if (enabled && matches(input)) {
			// At 64 entries, a press from a new pair is consumed but not recorded.
			if (held.size >= 64 && previous == null) return true
			// Cancelled events map to nothing. A first press (repeat 0) while ready maps through
			// index(). Repeats keep the earlier index only if it is from the current epoch.
			val mapped = when {
				input.cancelled -> null
				ready && input.repeat == 0 -> index(input.keyCode)
				else -> previous?.takeIf { it.epoch == epoch }?.index
			}
			// An unmapped press is stored as stale, so the key stays blocked until it is released.
			held[pair] = Held(input.descriptor, mapped, now, if (mapped != null) epoch else epoch - 1)
			if (!input.printing) lastInput = "Key ${input.keyCode}: ${mapped?.let { "SNES input $it" } ?: "ignored/release required"}"
			return true
		}
		// false leaves the event unconsumed.
		return false
	}

	@Synchronized
	fun motion(selected: String, external: Boolean, virtual: Boolean, hatX: Float, hatY: Float, x: Float, y: Float) {
		if (!enabled || !ready || !external || virtual || selected != descriptor) return
		// A non-finite axis clears the directions and disarms until the axes rest again.
		if (listOf(hatX, hatY, x, y).any { !it.isFinite() }) { motion.fill(0); neutral = false; return }
		val quiet = listOf(hatX, hatY, x, y).all { abs(it) < .35f }
		if (!neutral) {
			if (quiet) {
				neutral = true
				lastInput = "Directions armed. D-pad and left stick control SNES directions."
			}
			return
		}
		// The threshold is 0.5, and the hat and stick are ORed; negative Y sets slot 4, so hatY =
		// -1 turns slot 4 on.
		motion[4] = if (hatY < -.5f || y < -.5f) 1 else 0; motion[5] = if (hatY > .5f || y > .5f) 1 else 0
		motion[6] = if (hatX < -.5f || x < -.5f) 1 else 0; motion[7] = if (hatX > .5f || x > .5f) 1 else 0
		lastInput = "Directions: ${listOf(4, 5, 6, 7).filter { motion[it] != 0 }.joinToString().ifBlank { "neutral" }}"
	}

	@Synchronized
	fun frame(): List<Int> {
		// When disabled or not ready, the frame is all zeros.
		val out = if (enabled && ready) motion.copyOf() else IntArray(12)
		if (enabled && ready) held.values.filter { it.epoch == epoch && it.descriptor == descriptor }
			.forEach { it.index?.let { index -> out[index] = 1 } }
		return out.toList()
	}

	/**
	 * Disarms directions without bumping epoch, so held keys are unaffected.
	 */
	@Synchronized fun clearMotion() { motion.fill(0); neutral = false }
}
