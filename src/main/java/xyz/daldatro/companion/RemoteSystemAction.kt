/*
 * Maps wire strings to system actions; fromWire gives null for unknown strings.
 */
package xyz.daldatro.companion

enum class RemoteSystemAction(val wireName: String) {
    NOTIFICATIONS("notifications"), BACK("back"), HOME("home"), RECENTS("recents");

    companion object {
        fun fromWire(value: String) = entries.firstOrNull { it.wireName == value }
    }
}
