/*
 * Five states a capability can report, from ready to not needed.
 */
package xyz.daldatro.companion

enum class CapabilityState {
  READY,
  ACTION_NEEDED,
  DENIED,
  UNAVAILABLE,
  NOT_NEEDED,
}
