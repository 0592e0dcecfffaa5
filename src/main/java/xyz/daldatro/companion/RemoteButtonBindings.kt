/*
 * Validates, looks up and updates lists of learned remote-button bindings. The buttons and actions
 * maps define the allowed names, and valid checks each binding against them and against code
 * ranges. Every other function filters invalid entries out with valid before using a list.
 * overrides turns a list into a lookup keyed by the key/scan pair, identify turns a pressed key
 * into a button name, and assign builds the list to store after a new binding is learned, capped
 * at 40 entries.
 */
package xyz.daldatro.companion

import android.view.KeyEvent

object RemoteButtonBindings {
    /**
     * Keys are the stored button names and values their labels; linkedMapOf keeps this order when
     * iterating.
     */
    val buttons = linkedMapOf("power" to "Power", "alexa" to "Alexa / microphone", "up" to "Up", "down" to "Down", "left" to "Left", "right" to "Right", "select" to "Center / Select", "back" to "Back", "home" to "Home", "menu" to "Menu", "rewind" to "Rewind", "playPause" to "Play / Pause", "fastForward" to "Fast-forward", "volumeUp" to "Volume +", "volumeDown" to "Volume −", "mute" to "Mute", "live" to "Live TV", "one" to "Programmable 1", "two" to "Programmable 2", "prime" to "Prime Video", "netflix" to "Netflix", "disney" to "Disney+", "hulu" to "Hulu")
    /**
     * "none" is an ordinary entry, so a binding to it passes valid like any other action.
     */
    val actions = linkedMapOf("none" to "Do nothing", "up" to "Navigate up", "down" to "Navigate down", "left" to "Navigate left", "right" to "Navigate right", "select" to "Select highlighted item", "back" to "Go back", "home" to "Daldatro Home", "menu" to "Open options", "playPause" to "Play / Pause", "play" to "Play", "pause" to "Pause", "stop" to "Stop playback", "rewind" to "Seek backward", "fastForward" to "Seek forward", "volumeUp" to "Volume up", "volumeDown" to "Volume down", "mute" to "Mute / Unmute", "channelUp" to "Next TV channel", "channelDown" to "Previous TV channel", "privacyToggle" to "Hide / Show video (audio continues)", "privacyHide" to "Hide video (audio continues)", "privacyShow" to "Show video", "openSearch" to "Open search", "openSettings" to "Open settings", "openEmby" to "Open media library", "openYoutube" to "Open YouTube", "openLiveTv" to "Open Live TV", "openGames" to "Open Games", "sync" to "Sync playback", "fixPlayback" to "Repair playback")
    /**
     * At least one code must identify the key: keyCode 0 passes only with a positive scanCode, so
     * (0, 0) fails while (0, 172) passes.
     */
    fun valid(value: RemoteButtonBinding) = value.button in buttons && value.action in actions && (value.keyCode in 0..1024) && (value.scanCode in 0..65535) && (value.keyCode != 0 || value.scanCode > 0)
    /**
     * Invalid entries are dropped before the 40-entry cap is counted; if two bindings share a
     * key/scan pair, associate keeps the later one's action.
     */
    fun overrides(values: List<RemoteButtonBinding>) = values.filter(::valid).take(40).associate { (it.keyCode to it.scanCode) to it.action }
    // A learned binding wins; otherwise fall back to the standard key codes.
    fun identify(values: List<RemoteButtonBinding>, keyCode: Int, scanCode: Int) = values.firstOrNull { valid(it) && it.keyCode == keyCode && it.scanCode == scanCode }?.button ?: when (keyCode) {
        KeyEvent.KEYCODE_DPAD_UP -> "up"
        KeyEvent.KEYCODE_DPAD_DOWN -> "down"
        KeyEvent.KEYCODE_DPAD_LEFT -> "left"
        KeyEvent.KEYCODE_DPAD_RIGHT -> "right"
        // Four different keys all count as the select button.
        KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_BUTTON_A, KeyEvent.KEYCODE_ENTER, KeyEvent.KEYCODE_NUMPAD_ENTER -> "select"
        KeyEvent.KEYCODE_BACK, KeyEvent.KEYCODE_ESCAPE -> "back"
        KeyEvent.KEYCODE_HOME -> "home"
        KeyEvent.KEYCODE_MENU -> "menu"
        // Separate play and pause keys are reported as the single playPause button.
        KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE, KeyEvent.KEYCODE_MEDIA_PLAY, KeyEvent.KEYCODE_MEDIA_PAUSE -> "playPause"
        KeyEvent.KEYCODE_MEDIA_REWIND -> "rewind"
        KeyEvent.KEYCODE_MEDIA_FAST_FORWARD -> "fastForward"
        KeyEvent.KEYCODE_VOLUME_UP -> "volumeUp"
        KeyEvent.KEYCODE_VOLUME_DOWN -> "volumeDown"
        // Both mute key codes name the same button.
        KeyEvent.KEYCODE_VOLUME_MUTE, KeyEvent.KEYCODE_MUTE -> "mute"
        else -> null
    }
    // Replaces any binding for the same button or the same key/scan code pair.
    fun assign(values: List<RemoteButtonBinding>, binding: RemoteButtonBinding): List<RemoteButtonBinding> { require(valid(binding)); return values.filter(::valid).filterNot { it.button == binding.button || (it.keyCode == binding.keyCode && it.scanCode == binding.scanCode) }.take(39) + binding }
}
