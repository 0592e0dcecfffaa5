/*
 * Checks that bridge requests and update manifests are validated as a whole: any malformed,
 * oversized, unknown or out-of-range field makes the parser return null instead of a partial
 * result. Bridge requests go through NativeBridgeProtocol.parse. Manifests start from a known-good
 * JSON baseline, and each case changes or removes one key before it passes through UpdateContract.
 */
package xyz.daldatro.companion

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test

class ContractRulesTest {
    /**
     * Builds the request JSON from pairs, so each case can vary one field while the rest stay
     * valid.
     */
    private fun parse(vararg fields: Pair<String, Any>) = NativeBridgeProtocol.parse(JSONObject(mapOf(*fields)).toString())

    @Test
    fun bridgeRequestsAreCheckedBeforeAnyAction() {
        assertNull(NativeBridgeProtocol.parse("{"))
        assertNull(NativeBridgeProtocol.parse("""{"type":"capabilities","requestId":"${"x".repeat(4096)}"}"""))
        assertNull(parse("type" to "deleteEverything", "requestId" to "r1"))
        assertNull(parse("type" to 7, "requestId" to "r1"))
        assertNull(parse("type" to "capabilities"))
        // 65 characters is already too long for a requestId, while short ids such as r1 pass.
        assertNull(parse("type" to "capabilities", "requestId" to "r".repeat(65)))
        // castEnrollment accepts a requestId that contains spaces and punctuation.
        assertEquals(NativeBridgeRequest("castEnrollment", "not checked!"), parse("type" to "castEnrollment", "requestId" to "not checked!"))
        assertNull(parse("type" to "openPermissionSettings", "requestId" to "r1", "capability" to "contacts"))
        assertEquals("camera", parse("type" to "openPermissionSettings", "requestId" to "r1", "capability" to "camera")!!.capability)
        assertNull(parse("type" to "openHardwareRemote", "requestId" to "r1", "playerId" to "short"))
        val remote = parse("type" to "openHardwareRemote", "requestId" to "r1", "playerId" to "player-01", "playerName" to "Den\nTV" + "x".repeat(80))
        assertEquals("player-01", remote!!.playerId)
        // The newline becomes a space and the name is cut to 64 characters: "Den TV" (6) plus 58
        // x's.
        assertEquals("Den TV" + "x".repeat(58), remote.playerName)
    }

    /**
     * Produces the baseline manifest. A change whose value is null removes that key, which lets
     * cases test fields that are absent.
     */
    private fun manifest(vararg changes: Pair<String, Any?>) = JSONObject()
        .put("versionCode", 7).put("versionName", "").put("packageName", "app").put("apkPath", "/downloads/Daldatro-Companion-7.apk")
        .put("sha256", "").put("sizeBytes", 10).put("minSdk", 28).put("publishedAt", "2026-12-01T00:00:00Z")
        .put("releaseNotes", "").put("channel", "pilot")
        .apply { changes.forEach { (key, value) -> if (value == null) remove(key) else put(key, value) } }.toString()

    /**
     * Parses against the base URL, SDK level 35 and package name "app". The baseline's minSdk of
     * 28 and package "app" fit these.
     */
    private fun manifestOf(vararg changes: Pair<String, Any?>) = UpdateContract.parseManifest(manifest(*changes), "https://updates.example", 35, "app")

    @Test
    fun updateManifestsAreCheckedWhole() {
        // A relative apkPath is resolved against the base URL.
        assertEquals("https://updates.example/downloads/Daldatro-Companion-7.apk", manifestOf()!!.apkUrl)
        // The third argument is the installed version: code 6 accepts the version 7 manifest, and
        // code 7 gets null, so only a strictly newer version is offered.
        assertNotNull(UpdateContract.parse(manifest(), "https://updates.example", 6, 35, "app"))
        assertNull(UpdateContract.parse(manifest(), "https://updates.example", 7, 35, "app"))
        // Exactly one of apkPath and apkUrl must be present. Both together fail, and so does
        // neither.
        assertNotNull(manifestOf("apkPath" to null, "apkUrl" to "https://updates.example/downloads/Daldatro-Companion-7.apk"))
        assertNull(manifestOf("apkUrl" to "https://updates.example/downloads/Daldatro-Companion-7.apk"))
        assertNull(manifestOf("apkPath" to null))
        // A different host, plain http, a different port, a different file name or a query string
        // each causes the manifest to be rejected.
        listOf("https://other.example/downloads/Daldatro-Companion-7.apk", "http://updates.example/downloads/Daldatro-Companion-7.apk",
            "https://updates.example:8443/downloads/Daldatro-Companion-7.apk", "/downloads/other.apk", "/downloads/Daldatro-Companion-7.apk?x=1",
        ).forEach { assertNull(it, manifestOf("apkPath" to it)) }
        // versionCode must be a positive JSON integer. A fraction, a numeric string or zero is
        // refused.
        assertNull(manifestOf("versionCode" to 7.5))
        assertNull(manifestOf("versionCode" to "7"))
        assertNull(manifestOf("versionCode" to 0))
        assertNull(manifestOf("versionName" to "1.0"))
        assertNull(manifestOf("sha256" to "ab"))
        assertNull(manifestOf("packageName" to "other"))
        assertNull(manifestOf("channel" to "beta"))
        assertNull(manifestOf("minSdk" to 36))
        assertNull(manifestOf("sizeBytes" to 0))
        assertNull(manifestOf("sizeBytes" to UpdateContract.MAX_APK_BYTES + 1))
        assertNull(manifestOf("publishedAt" to "yesterday"))
        assertNull(manifestOf("releaseNotes" to "x".repeat(8_001)))
        // Notes of MAX_MANIFEST_BYTES characters push the whole document over the manifest size
        // limit, apart from the separate 8,000-character notes limit checked above.
        assertNull(manifestOf("releaseNotes" to "x".repeat(UpdateContract.MAX_MANIFEST_BYTES)))
    }
}
