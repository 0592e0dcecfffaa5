/*
 * Holds one parsed bridge request; the optional fields default to empty strings.
 */
package xyz.daldatro.companion

data class NativeBridgeRequest(
  val type: String,
  val requestId: String,
  val capability: String = "",
  val playerId: String = "",
  val playerName: String = "",
)
