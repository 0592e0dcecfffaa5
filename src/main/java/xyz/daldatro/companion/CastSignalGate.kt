/*
 * Gates heartbeats and sends on session acknowledgement, which every socket open or loss clears.
 * sendIfAcknowledged skips the send lambda otherwise.
 */
package xyz.daldatro.companion

internal class CastSignalGate {
  private var acknowledged = false

  fun socketOpened() {
    acknowledged = false
  }

  fun sessionAcknowledged() {
    acknowledged = true
  }

  fun socketLost() {
    acknowledged = false
  }

  fun canHeartbeat(): Boolean = acknowledged

  fun sendIfAcknowledged(send: () -> Boolean): Boolean =
    acknowledged && send()
}
