package xyz.daldatro.companion

data class SetupSnapshot(
    val camera: CapabilityState,
    val audio: CapabilityState,
    val notifications: CapabilityState,
    val touch: CapabilityState,
    val updates: CapabilityState,
    val completedVersion: Int,
)
