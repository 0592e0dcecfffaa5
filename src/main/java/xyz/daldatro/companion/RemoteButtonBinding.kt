/*
 * Holds one learned mapping from a button's key and scan codes to an action name.
 */
package xyz.daldatro.companion

data class RemoteButtonBinding(val button: String, val keyCode: Int, val scanCode: Int, val action: String)
