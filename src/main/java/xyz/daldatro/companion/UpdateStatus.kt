/*
 * Snapshot of update progress: a state and message, plus the manifests offered and downloaded so
 * far.
 */
package xyz.daldatro.companion

data class UpdateStatus(
    val state: String,
    val message: String,
    val installedVersion: String,
    val available: UpdateManifest? = null,
    val downloaded: UpdateManifest? = null,
    val downloadedBytes: Long = 0,
)
