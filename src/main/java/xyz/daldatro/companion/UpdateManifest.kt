/*
 * Data record for one published app build: version, package, APK location, SHA-256 digest, size,
 * minimum SDK, release notes and channel.
 */
package xyz.daldatro.companion

data class UpdateManifest(
    val versionCode: Int,
    val versionName: String,
    val packageName: String,
    val apkUrl: String,
    val sha256: String,
    val sizeBytes: Long,
    val minSdk: Int,
    val publishedAt: String,
    val releaseNotes: String,
    val channel: String,
)
