/*
 * Validates an update manifest given as JSON and turns it into an UpdateManifest. parse wraps
 * parseManifest and also requires a versionCode above the installed one. parseManifest reads every
 * field through type-checked accessors and resolves the APK location against the manifest's origin
 * with resolveApkUrl. It then checks all values together. Any missing, mistyped or out-of-range
 * field yields null. metadataMatches compares a parsed manifest with package name, version and
 * minSdk values supplied by the caller.
 */
package xyz.daldatro.companion

import java.net.URI
import java.time.Instant
import org.json.JSONObject

object UpdateContract {

    /**
     * 64 KiB, measured in UTF-8 bytes.
     */
    const val MAX_MANIFEST_BYTES = 64 * 1024
    /**
     * 120 MiB, that is 125,829,120 bytes.
     */
    const val MAX_APK_BYTES = 120L * 1024L * 1024L

    private val version = Regex("")
    private val hash = Regex("")
    /**
     * The file name part allows 1 to 64 letters, digits, dots, underscores, plus signs or hyphens.
     */
    private val apkPath = Regex("/downloads/Daldatro-Companion-[A-Za-z0-9._+-]{1,64}\\.apk")

    fun parse(
        raw: String,
        origin: String,
        installedVersion: Int,
        sdk: Int,
        expectedPackage: String,
    ): UpdateManifest? = parseManifest(raw, origin, sdk, expectedPackage)
        ?.takeIf { it.versionCode > installedVersion }

    fun parseManifest(
        raw: String,
        origin: String,
        sdk: Int,
        expectedPackage: String,
    ): UpdateManifest? {
        // Counting encoded bytes rather than characters makes multi-byte characters count fully
        // toward the limit.
        if (raw.toByteArray(Charsets.UTF_8).size > MAX_MANIFEST_BYTES) return null
        val json = runCatching { JSONObject(raw) }.getOrNull() ?: return null

        // Strings and fractional numbers are rejected, so "5" or 5.5 fail while 5 and 5.0 pass.
        val code = strictLong(json, "versionCode") ?: return null
        val name = strictString(json, "versionName") ?: return null
        val packageName = strictString(json, "packageName") ?: return null
        // Exactly one of apkUrl and apkPath must be given.
        val hasUrl = json.opt("apkUrl") is String
        val hasPath = json.opt("apkPath") is String
        // Rejects a manifest that gives both keys or neither.
        if (hasUrl == hasPath) return null
        // The chosen key is known to hold a String from the checks above, so the cast cannot fail.
        val apkUrl = resolveApkUrl(origin, (if (hasUrl) json.opt("apkUrl") else json.opt("apkPath")) as String) ?: return null
        val apkHash = strictString(json, "sha256")?.lowercase() ?: return null
        val size = strictLong(json, "sizeBytes") ?: return null
        val minSdk = strictInt(json, "minSdk") ?: return null
        val publishedAt = strictString(json, "publishedAt") ?: return null
        val releaseNotes = strictString(json, "releaseNotes") ?: return null
        val channel = strictString(json, "channel") ?: return null

        // The code must fit in an Int because it is narrowed with toInt when building the
        // manifest.
        if (code !in 1L..Int.MAX_VALUE.toLong() ||
            !version.matches(name) ||
            packageName != expectedPackage ||
            !hash.matches(apkHash) ||
            size !in 1L..MAX_APK_BYTES ||
            minSdk !in 1..sdk ||
            publishedAt.length !in 1..64 ||
            runCatching { Instant.parse(publishedAt) }.isFailure ||
            releaseNotes.length > 8_000 ||
            channel !in setOf("pilot")
        ) return null

        return UpdateManifest(
            code.toInt(),
            name,
            packageName,
            apkUrl,
            apkHash,
            size,
            minSdk,
            publishedAt,
            releaseNotes,
            channel,
        )
    }

    // The APK must be served over https from the manifest's own origin, under the expected download path.
    fun resolveApkUrl(origin: String, candidate: String): String? {
        // A relative apkPath resolves against the origin. An absolute apkUrl is taken as is, but
        // it must still match the origin's host and port.
        val base = runCatching { URI(origin) }.getOrNull() ?: return null
        val resolved = runCatching { base.resolve(candidate) }.getOrNull() ?: return null
        if (base.scheme != "https" || resolved.scheme != "https" ||
            resolved.rawUserInfo != null || resolved.fragment != null ||
            resolved.rawQuery != null ||
            !resolved.host.equals(base.host, ignoreCase = true) ||
            effectivePort(resolved) != effectivePort(base) ||
            resolved.rawPath?.matches(apkPath) != true) return null
        // Non-ASCII characters come out percent-encoded.
        return resolved.toASCIIString()
    }

    fun metadataMatches(
        manifest: UpdateManifest,
        actualPackage: String?,
        actualVersion: Long,
        actualMinSdk: Int,
    ): Boolean = actualPackage == manifest.packageName &&
        actualVersion == manifest.versionCode.toLong() && actualMinSdk == manifest.minSdk

    /**
     * JSON null and missing keys are not Strings, so both give null, and numbers are not converted
     * to text.
     */
    private fun strictString(json: JSONObject, key: String): String? =
        json.opt(key) as? String

    // Accepts only numbers that are exact integers.
    private fun strictInt(json: JSONObject, key: String): Int? {
        val value = json.opt(key) as? Number ?: return null
        // Example: 3.0 gives 3, but 3.5 narrows to 3, and since 3.0 != 3.5 it gives null. Values
        // outside the Int range also fail this comparison.
        return value.toInt().takeIf { it.toDouble() == value.toDouble() }
    }

    private fun strictLong(json: JSONObject, key: String): Long? {
        val value = json.opt(key) as? Number ?: return null
        return value.toLong().takeIf { it.toDouble() == value.toDouble() }
    }

    /**
     * URIs without an explicit port get 443 for https and 80 otherwise.
     */
    private fun effectivePort(uri: URI): Int =
        if (uri.port >= 0) uri.port else if (uri.scheme == "https") 443 else 80
}
