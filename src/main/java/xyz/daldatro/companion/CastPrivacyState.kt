/*
 * Tracks whether cast output must be kept private by combining a user choice with a safety flag
 * that stays set until media connects under an accepted lease. Acceptance, connection, media
 * interruption and disconnect events flip these flags. connected() succeeds only after acceptance
 * with a live lease, and only that call clears the safety flag.
 */
package xyz.daldatro.companion

internal class CastPrivacyState {
  var userPrivate = false
  var safetyPrivate = true
  var accepted = false
    private set
  var leaseAccepted = false
    private set
  var mediaConnected = false
    private set

  val effectivePrivate: Boolean get() = userPrivate || safetyPrivate

  fun accepted() {
    accepted = true
    leaseAccepted = true
    if (!mediaConnected) safetyPrivate = true
  }

  fun signalingLost() {
    leaseAccepted = false
    mediaConnected = false
    safetyPrivate = true
  }

  fun resumed(active: Boolean) {
    if(active) {
      accepted = true
      leaseAccepted = true
    }
    safetyPrivate = true
  }

  fun connected(): Boolean {
    if (!accepted || !leaseAccepted) return false
    mediaConnected = true
    safetyPrivate = false
    return true
  }

  fun mediaInterrupted() {
    mediaConnected = false
    safetyPrivate = true
  }

  fun receiverDisconnected() {
    leaseAccepted = false
    mediaConnected = false
    safetyPrivate = true
  }
}
