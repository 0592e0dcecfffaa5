/*
 * Turns the accessibility state Android reports, for Daldatro and for other enabled services, into
 * one verdict, a user message and a plain-text support report. reason picks the verdict, message
 * words it, and report embeds both next to the raw capability and flag values. All three take the
 * own package name so that conflict checks leave Daldatro itself out.
 */
package xyz.daldatro.companion

import android.accessibilityservice.AccessibilityServiceInfo

/**
 * Daldatro's accessibility key-filter status together with the enabled
 * accessibility services reported by Android. A READY result does not confirm
 * that a device physically delivers remote keys to Android.
 */
data class HardwareAccessDiagnostic(
    val connected: Boolean,
    val capabilities: Int?,
    val flags: Int?,
    val enabledServices: List<HardwareAccessService>,
    val queryFailed: Boolean = false
) {
    enum class Reason {
        READY,
        DISCONNECTED,
        QUERY_FAILED,
        INFO_UNAVAILABLE,
        CAPABILITY_MISSING,
        CONFLICT
    }

    /**
     * The checks run in order and the first match wins. For example, a disconnected service
     * reports DISCONNECTED even if the query also failed. Conflicts are only considered once
     * Daldatro's own key capability is present.
     */
    fun reason(ownPackage: String): Reason = when {
        !connected -> Reason.DISCONNECTED
        queryFailed -> Reason.QUERY_FAILED
        // A null here means the service info was missing. It is checked before the bit test, so a
        // null value never reaches the and.
        capabilities == null || flags == null -> Reason.INFO_UNAVAILABLE
        (capabilities and KEY_CAPABILITY) == 0 -> Reason.CAPABILITY_MISSING
        conflicts(ownPackage).isNotEmpty() -> Reason.CONFLICT
        else -> Reason.READY
    }

    /**
     * Daldatro's own package never counts as a conflict, whatever its flags.
     */
    fun conflicts(ownPackage: String): List<HardwareAccessService> = enabledServices.filter { service ->
        service.packageName != ownPackage && (service.flags and KEY_FLAG) != 0
    }

    /**
     * Recomputes reason on each call, and the CONFLICT branch recomputes the conflict list as
     * well.
     */
    fun message(ownPackage: String): String = when (reason(ownPackage)) {
        Reason.READY -> "Button-access checks passed. Android reports Daldatro's button capability and no conflicting service. This does not yet confirm physical button delivery."
        Reason.DISCONNECTED -> "Daldatro Accessibility is not connected. Enable it in Accessibility settings and return here."
        Reason.QUERY_FAILED -> "Android's Accessibility status could not be read. Copy the diagnostics for support; no remote was activated."
        Reason.INFO_UNAVAILABLE -> "Daldatro is connected, but Android did not return its Accessibility service information. This is not a confirmed conflict with another app."
        Reason.CAPABILITY_MISSING -> "Android reports that Daldatro lacks permission to filter buttons. This is not a confirmed conflict with another app. Copy the diagnostics for support."
        Reason.CONFLICT -> {
            // At most 8 conflicting services are named, so the message stays short. Each label and
            // package is stripped of control characters and cut to 180 characters.
            val services = conflicts(ownPackage).take(8).joinToString("; ") {
                "${it.label.safe()} (${it.packageName.safe()})"
            }
            "Another Accessibility service requests button filtering: $services. Only disable it if you do not rely on it."
        }
    }

    fun report(ownPackage: String, version: String, sdk: Int): String = buildString {
        appendLine("Daldatro hardware remote diagnostics")
        appendLine("App: ${version.safe()}; Android API: $sdk")
        appendLine("Result: ${reason(ownPackage)}")
        appendLine(message(ownPackage))
        appendLine("Daldatro service connected: $connected")
        appendLine("Runtime capabilities: ${capabilities.hex()}; flags: ${flags.hex()}")
        // Prints true or false from the key-filter bit, or unknown when capabilities are null.
        appendLine("Key-filter capability: ${capabilities?.and(KEY_CAPABILITY)?.let { it != 0 } ?: "unknown"}")
        appendLine("Status query failed: $queryFailed")
        appendLine("Enabled services reported by Android: ${enabledServices.size}")
        // Only the first 32 services are listed. The line after the loop notes any that were left
        // out, while the count above still gives the full total.
        enabledServices.take(32).forEach { service ->
            appendLine(
                "${service.label.safe()} (${service.packageName.safe()}): capabilities=" +
                    "${service.capabilities.hex()}, flags=${service.flags.hex()}, " +
                    "requestsButtons=${(service.flags and KEY_FLAG) != 0}"
            )
        }
        if (enabledServices.size > 32) appendLine("Additional services omitted from display.")
        append("Local report only. Includes enabled app names; no credentials or screen content. Nothing is uploaded automatically.")
    }

    companion object {
        const val KEY_CAPABILITY = AccessibilityServiceInfo.CAPABILITY_CAN_REQUEST_FILTER_KEY_EVENTS
        const val KEY_FLAG = AccessibilityServiceInfo.FLAG_REQUEST_FILTER_KEY_EVENTS

        /**
         * Reads the bits as unsigned, so a set high bit prints as 0x80000000 rather than a
         * negative number. A null value prints as unavailable.
         */
        private fun Int?.hex(): String = this?.toUInt()?.toString(16)?.let { "0x$it" } ?: "unavailable"

        /**
         * Removes control characters such as newlines, so a service name cannot break the report's
         * line layout, then caps the length at 180.
         */
        private fun String.safe(): String = filterNot { it.isISOControl() }.take(180)
    }
}
