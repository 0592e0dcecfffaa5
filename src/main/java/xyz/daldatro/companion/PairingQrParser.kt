/*
 * Checks scanned QR text against the configured origin and returns its six-digit pairing code, or
 * null on any mismatch. Checks run cheapest first: length and control characters, then URI
 * parsing, scheme, host, port and path, then the query.
 */
package xyz.daldatro.companion

import java.net.URI

object PairingQrParser {
    private val codePattern = Regex("[0-9]{6}")

    fun parse(raw: String?, configuredOrigin: String): String? {
        // Null, empty or over-2048-character input is rejected before any URI parsing.
        if (raw == null || raw.length !in 1..2048) return null
        if (raw.any { it.code < 0x20 || it.code == 0x7f }) return null

        val expected = runCatching { URI(configuredOrigin) }.getOrNull() ?: return null
        val scanned = runCatching { URI(raw) }.getOrNull() ?: return null
        if (scanned.scheme != "https" || expected.scheme != "https") return null
        if (scanned.rawUserInfo != null || scanned.fragment != null) return null
        if (!scanned.host.equals(expected.host, ignoreCase = true)) return null
        if (effectivePort(scanned) != effectivePort(expected)) return null
        if (scanned.rawPath != "/remote" || scanned.rawQuery == null) return null

        // The query must consist of exactly one "pair=<code>" parameter.
        val queryParts = scanned.rawQuery.split('&')
        if (queryParts.size != 1) return null
        val pair = queryParts[0]
        // The single-'=' rule rejects "pair=12=34"; "pair=123456" yields "123456".
        if (!pair.startsWith("pair=") || pair.count { it == '=' } != 1) return null
        val code = pair.substringAfter("pair=")
        return code.takeIf { codePattern.matches(it) }
    }

    private fun effectivePort(uri: URI): Int = when {
        // URI.port is -1 when no port is written.
        uri.port >= 0 -> uri.port
        uri.scheme == "https" -> 443
        else -> 80
    }
}
