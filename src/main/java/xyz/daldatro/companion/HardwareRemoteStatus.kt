package xyz.daldatro.companion

data class HardwareRemoteStatus(
    val phase: String,
    val message: String,
    val playerId: String,
    val playerName: String,
    val mode: String = "browser",
)
