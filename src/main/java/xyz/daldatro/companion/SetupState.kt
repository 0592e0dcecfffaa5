package xyz.daldatro.companion

/**
 * Names in the "native_setup" preferences, beside completed_version: one asked flag per runtime
 * permission.
 */
object SetupState {
    fun askedKey(permission: String) = "asked_$permission"
}
