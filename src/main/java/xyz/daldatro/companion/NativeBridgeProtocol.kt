/*
 * Validates a raw JSON message against a fixed set of request types and per-type field rules, and
 * returns a NativeBridgeRequest or null on the first failed check. Checks run in order: size, JSON
 * syntax, type, request id, then fields that only some types need.
 */
package xyz.daldatro.companion

import org.json.JSONObject

object NativeBridgeProtocol {
  private val requestId = Regex("[A-Za-z0-9_-]{1,64}")
  private val types = setOf(
    "capabilities", "getSetupStatus", "scanPairing", "checkForUpdates", "getUpdateStatus", "downloadUpdate",
    "cancelUpdate", "installUpdate", "openPermissionSettings", "openSetup", "castEnrollment",
    "openHardwareRemote", "getHardwareRemoteStatus", "stopHardwareRemote",
  )
  private val capabilities = setOf("camera", "audio", "notifications", "touch", "updates")
  fun parse(raw: String?): NativeBridgeRequest? {
    // Inputs shorter than 2 or longer than 4096 characters are rejected before parsing; two
    // characters is the smallest possible object, "{}".
    if (raw == null || raw.length !in 2..4096) return null
    val json = runCatching { JSONObject(raw) }.getOrNull() ?: return null
    val type = (json.opt("type") as? String) ?: return null
    if (type !in types) return null
    val id = (json.opt("requestId") as? String).orEmpty()
    // Only castEnrollment skips the id pattern, so its id may be empty or any string.
    if (type != "castEnrollment" && !requestId.matches(id)) return null
    val capability = (json.opt("capability") as? String).orEmpty()
    if (type == "openPermissionSettings" && capability !in capabilities) return null
    val playerId = (json.opt("playerId") as? String).orEmpty()
    if (type == "openHardwareRemote" && !Regex("[A-Za-z0-9_-]{8,128}").matches(playerId)) return null
    // playerName never causes rejection; control characters become spaces and the result is cut to
    // 64 characters.
    val playerName = ((json.opt("playerName") as? String).orEmpty())
      .replace(Regex("[\\p{Cntrl}]"), " ")
      .take(64)
    return NativeBridgeRequest(type, id, capability, playerId, playerName)
  }
}
