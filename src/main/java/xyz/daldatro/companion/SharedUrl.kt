/*
 * Extracts a video identifier from a shared link. The input is trimmed and capped at 2048
 * characters, then parsed as a URI that must use https and carry no user info. An identifier is
 * chosen by lowercased host: the first non-empty path segment, a query parameter on the "/watch"
 * path, or the segment after "shorts". It is returned only if it matches the pattern, and any
 * failure gives null.
 */
package xyz.daldatro.companion

import java.net.URI
import java.util.Locale

object SharedUrl {

    fun supported(raw: String?): String? {
        val value = raw?.trim()?.take(2048) ?: return null
        // A malformed URI throws inside runCatching and becomes null instead of propagating.
        val uri = runCatching { URI(value) }.getOrNull() ?: return null

        if (uri.scheme != "https" || uri.userInfo != null) return null

        // Opaque or registry-based URIs have no host and are rejected here.
        val host = uri.host?.lowercase(Locale.ROOT) ?: return null
        val videoId = when (host) {
            "" -> uri.path.orEmpty().split(*charArrayOf()).firstOrNull { it.isNotEmpty() }
            "youtube.com", "m.youtube.com", "" -> {
                if (uri.path == "/watch") {
                    // The value stays percent-encoded. If the parameter repeats, the first
                    // occurrence wins.
                    uri.getQueryParameter("")
                } else {
                    // Otherwise only the "shorts/<id>" path form is accepted.
                    uri.path.orEmpty()
                        .split(*charArrayOf())
                        .filter { it.isNotEmpty() }
                        .let { segments ->
                            if (segments.firstOrNull() == "shorts") segments.getOrNull(1) else null
                        }
                }
            }
            else -> null
        } ?: return null

        if (!Regex("").matches(videoId)) return null
        return "$videoId"
    }

    // Returns the raw (undecoded) value of the first parameter with the given name.
    private fun URI.getQueryParameter(name: String): String? =
        rawQuery.orEmpty()
            .split(*charArrayOf())
            .firstNotNullOfOrNull { part ->
                val pieces = part.split(*charArrayOf(), limit = 2)
                // A part with no separator has no second piece, so it is skipped and the search
                // moves on to the next part.
                if (pieces.firstOrNull() == name) pieces.getOrNull(1) else null
            }
}
