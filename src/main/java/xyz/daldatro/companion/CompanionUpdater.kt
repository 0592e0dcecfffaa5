/*
 * Checks a remote JSON manifest for a newer build of this app, downloads the APK it names,
 * verifies it, and hands it to Android's package installer. Each public operation reports progress
 * as UpdateStatus values passed to a callback, and the last one is kept so currentStatus can
 * return it again. check, download and prepareInstall run as jobs on one background thread, and
 * the operationActive flag lets only one of them run at a time. The expected order is check,
 * download, prepareInstall, then launchInstaller. A verified download's manifest and file name are
 * saved in shared preferences so it survives a restart.
 */
package xyz.daldatro.companion

import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.content.pm.Signature
import android.os.Build
import androidx.core.content.FileProvider
import java.io.ByteArrayOutputStream
import java.io.File
import java.security.MessageDigest
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

/**
 * Callbacks from check, download and prepareInstall mostly run on the worker thread, not the
 * caller's thread; only early refusals are emitted directly.
 */
internal class CompanionUpdater(context: Context) {
    /**
     * Only the application context is kept, so the updater does not hold on to the Activity or
     * Service that creates it.
     */
    private val context: Context = context.applicationContext
    /**
     * With redirects off, a redirect comes back as a plain response, which check and download then
     * reject as a failure.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(12, TimeUnit.SECONDS)
        .readTimeout(45, TimeUnit.SECONDS)
        .followRedirects(false)
        .followSslRedirects(false)
        .build()
    private val executor = Executors.newSingleThreadExecutor()
    /**
     * Set by cancel and polled between buffer reads in download; only the start of a new download
     * clears it.
     */
    private val cancelled = AtomicBoolean(false)
    /**
     * Claimed with compareAndSet before a job is queued and released just before the job's final
     * emit, so a caller may start the next operation from inside that last callback.
     */
    private val operationActive = AtomicBoolean(false)
    private val preferences = this.context.getSharedPreferences("native_updates", Context.MODE_PRIVATE)
    @Volatile private var lastStatus: UpdateStatus? = null
    @Volatile private var available: UpdateManifest? = null
    /**
     * Manifest and file of the last download that passed verification; they are set together, and
     * clearDownload clears them together.
     */
    @Volatile private var downloadedManifest: UpdateManifest? = null
    @Volatile private var verifiedApk: File? = null

    init {
        // Runs before any operation, so a verified APK from an earlier session can be reused
        // instead of downloaded again.
        restoreDownload()
    }

    /**
     * A last status in one of these states is returned with its downloaded field refreshed.
     * "available" and "idle" are not in the set, so for them the status is rebuilt from the
     * fields, and a verified download takes priority over an available manifest.
     */
    fun currentStatus(): UpdateStatus {
        val active = lastStatus
        if (active != null && active.state in setOf(
                "checking", "downloading", "verifying", "ready", "install_ready", "installing", "error", "cancelled",
                "current"
            )
        ) {
            return withCurrentDownload(active)
        }
        // A download only counts while its file still exists on disk.
        downloadedManifest?.takeIf { verifiedApk?.isFile == true }?.let { manifest ->
            return status(
                "ready",
                "${manifest.versionName} is downloaded and ready to verify for installation.",
                available,
                manifest.sizeBytes
            )
        }
        available?.let { return status("available", "${it.versionName} is available.", available) }
        return status("idle", "Check for updates when you're online.", null)
    }

    fun check(callback: (UpdateStatus) -> Unit) {
        // If another operation holds the flag, the caller gets the current status and no second
        // job is queued.
        if (!operationActive.compareAndSet(false, true)) {
            emit(callback, currentStatus())
            return
        }
        executor.execute {
            emit(callback, status("checking", "Checking for updates…"))
            val result = runCatching {
                val request = Request.Builder()
                    .url("https://updates.example/downloads/companion-pilot.json")
                    .get()
                    .build()
                client.newCall(request).execute().use { response ->
                    if (!response.isSuccessful || response.isRedirect) {
                        throw IllegalStateException("network: update service returned ${response.code}")
                    }
                    val body = response.body ?: throw IllegalStateException("network: empty update response")
                    // contentLength is -1 when the length is unknown, which passes this check; the
                    // bounded read below still enforces the limit.
                    if (body.contentLength() > UpdateContract.MAX_MANIFEST_BYTES) {
                        throw IllegalStateException("manifest: response too large")
                    }
                    val bytes = body.byteStream().use { input ->
                        val output = ByteArrayOutputStream()
                        val buffer = ByteArray(8 * 1024)
                        // Reads at most one byte past the limit so oversized responses can be detected.
                        while (output.size() <= UpdateContract.MAX_MANIFEST_BYTES) {
                            // Each read asks for no more than the room left plus one byte. For
                            // example, with a 4096 byte limit and 4000 bytes already read, the
                            // next read asks for at most 97 bytes, so output can never pass limit
                            // + 1.
                            val read = input.read(buffer, 0, minOf(buffer.size, UpdateContract.MAX_MANIFEST_BYTES + 1 - output.size()))
                            if (read < 0) break
                            output.write(buffer, 0, read)
                        }
                        output.toByteArray()
                    }
                    // Holding limit + 1 bytes means the body was larger than allowed.
                    if (bytes.size > UpdateContract.MAX_MANIFEST_BYTES) throw IllegalStateException("manifest: response too large")
                    val currentPackage = context.packageName
                    // The installed version code is the baseline a manifest must beat.
                    val current = context.packageManager.getPackageInfo(
                        currentPackage,
                        PackageManager.GET_SIGNING_CERTIFICATES
                    )
                    val currentVersionCode = current.longVersionCodeCompat()
                    // A null result means the manifest was rejected, and it is reported as a
                    // manifest: error.
                    val found = UpdateContract.parseManifest(
                        String(bytes, Charsets.UTF_8),
                        "https://updates.example",
                        Build.VERSION.SDK_INT,
                        currentPackage
                    ) ?: throw IllegalStateException("manifest: invalid update description")
                    // Equal counts as current. For example, installed 42 and manifest 42 gives
                    // "current", while 43 gives "available".
                    if (found.versionCode <= currentVersionCode) {
                        available = null
                        status("current", "Daldatro is up to date.", null)
                    } else {
                        available = found
                        val pending = downloadedManifest
                        // A verified download of another version is kept and named in the message
                        // rather than discarded.
                        if (pending != null && pending.versionCode != found.versionCode) {
                            status(
                                "available",
                                "${found.versionName} is available. ${pending.versionName} remains downloaded.",
                                found
                            )
                        } else status("available", "${found.versionName} is available.", found)
                    }
                }
            }.getOrElse {
                // A failure still carries whichever manifest is known so it can be shown;
                // safeError picks the user-facing text.
                status("error", safeError(it), available ?: downloadedManifest)
            }
            operationActive.set(false)
            emit(callback, result)
        }
    }

    fun download(callback: (UpdateStatus) -> Unit) {
        // The URL, size and hash come from this manifest, so a check (or a restored download) must
        // come first.
        val manifest = available ?: run {
            emit(callback, status("error", "Check for an update first.", downloadedManifest))
            return
        }
        if (!operationActive.compareAndSet(false, true)) {
            emit(callback, currentStatus())
            return
        }
        // Reset here so that a cancel left over from an earlier download does not stop this one.
        cancelled.set(false)
        executor.execute {
            emit(callback, status("downloading", "Downloading ${manifest.versionName}…", manifest))
            val result = runCatching {
                val directory = File(context.filesDir, "updates").apply { mkdirs() }
                // Bytes go to a hidden temporary file first, so a failed or cancelled download
                // never overwrites the last verified APK.
                val temp = File(directory, ".candidate.part")
                val destination = File(directory, "Daldatro-Companion-${manifest.versionName}.apk")
                // Removes leftovers from an interrupted earlier attempt.
                temp.delete()
                // Besides a success status, the final request URL must exactly equal the
                // manifest's apkUrl.
                client.newCall(Request.Builder().url(manifest.apkUrl).get().build()).execute().use { response ->
                    if (!response.isSuccessful || response.isRedirect ||
                        response.request.url.toString() != manifest.apkUrl
                    ) throw IllegalStateException("network: download rejected")
                    // The server must declare exactly the expected length; an unknown length (-1)
                    // is rejected as well.
                    if ((response.body?.contentLength() ?: -1L) != manifest.sizeBytes) {
                        throw IllegalStateException("artifact: size mismatch")
                    }
                    val digest = MessageDigest.getInstance("SHA-256")
                    var total = 0L
                    response.body?.byteStream()?.use { input ->
                        temp.outputStream().use { output ->
                            val buffer = ByteArray(64 * 1024)
                            while (true) {
                                // Checked once per buffer, so a cancel takes effect before the
                                // next read.
                                if (cancelled.get()) throw IllegalStateException("cancelled")
                                val read = input.read(buffer)
                                if (read < 0) break
                                total += read
                                // Stops as soon as the stream passes either the declared size or
                                // the global APK cap, before the extra bytes reach disk.
                                if (total > manifest.sizeBytes || total > UpdateContract.MAX_APK_BYTES) {
                                    throw IllegalStateException("artifact: size exceeded")
                                }
                                digest.update(buffer, 0, read)
                                output.write(buffer, 0, read)
                                // Reports progress about once per megabyte and at completion.
                                if (total == manifest.sizeBytes || total % (1024 * 1024) < read) {
                                    emit(callback, status("downloading", "Downloading ${total / (1024 * 1024)} of ${manifest.sizeBytes / (1024 * 1024)} MB…", manifest, total))
                                }
                            }
                        }
                    } ?: throw IllegalStateException("network: empty download")
                    // toHex produces lowercase hex, so the manifest's sha256 must be lowercase to
                    // match.
                    if (total != manifest.sizeBytes || digest.digest().toHex() != manifest.sha256) {
                        throw IllegalStateException("artifact: checksum mismatch")
                    }
                }
                emit(callback, status("verifying", "Verifying package and signing identity…", manifest, manifest.sizeBytes))
                // The file is kept only if its package, version, minSdk and signers pass
                // verifyArchive.
                verifyArchive(temp, manifest)
                // An existing file with the same version name is replaced; if it cannot be
                // deleted, the rename is never attempted.
                if (destination.exists() && !destination.delete()) throw IllegalStateException("artifact: stale file")
                if (!temp.renameTo(destination)) throw IllegalStateException("artifact: storage failure")
                // An earlier version's APK is replaced by this one, so it is deleted.
                verifiedApk?.takeIf { it != destination }?.delete()
                // Memory and preferences are updated only after the rename has succeeded, so they
                // never point at the temporary file.
                downloadedManifest = manifest
                verifiedApk = destination
                // Stores what restoreDownload reads on the next start.
                persistDownload(manifest, destination)
                status(
                    "ready",
                    "${manifest.versionName} is verified and ready to install.",
                    manifest,
                    manifest.sizeBytes
                )
            }.getOrElse {
                // The same path as temp, built again because temp exists only inside the
                // runCatching block.
                File(context.filesDir, "updates/.candidate.part").delete()
                // The flag decides between "cancelled" and "error"; safeError gives the
                // "cancelled" message its own text.
                status(
                    if (cancelled.get()) "cancelled" else "error",
                    safeError(it),
                    manifest
                )
            }
            operationActive.set(false)
            emit(callback, result)
        }
    }

    /**
     * Only sets the flag. A running download sees it at its next buffer read, while check and
     * prepareInstall never look at it.
     */
    fun cancel() {
        cancelled.set(true)
    }

    /**
     * Checks the saved APK again on the worker thread, because the file may have changed since it
     * was downloaded.
     */
    fun prepareInstall(callback: (UpdateStatus) -> Unit) {
        val manifest = downloadedManifest ?: run {
            emit(callback, status("error", "Download and verify the update first.", available))
            return
        }
        val file = verifiedApk?.takeIf { it.isFile } ?: run {
            emit(callback, status("error", "Download and verify the update first.", available))
            return
        }
        // Refused while CastService reports an active session.
        if (castActive()) {
            emit(callback, status("error", "Stop casting before installing the update.", available))
            return
        }
        if (!operationActive.compareAndSet(false, true)) {
            emit(callback, currentStatus())
            return
        }
        executor.execute {
            emit(callback, status("verifying", "Verifying the saved update…", available, file.length()))
            val result = runCatching {
                verifyArchiveAndHash(file, manifest)
                status(
                    "install_ready",
                    "Ready for Android's installer.",
                    available,
                    file.length()
                )
            }.getOrElse {
                // Any verification failure deletes the file and its saved reference, so the user
                // has to download it again.
                clearDownload()
                status(
                    "error",
                    "Update couldn't be verified. Download it again or check for a newer update.",
                    available
                )
            }
            operationActive.set(false)
            emit(callback, result)
        }
    }

    /**
     * Returns null after starting the installer, or a message saying why it could not start. It
     * runs on the caller's thread and does not hash the file again; prepareInstall does that.
     */
    fun launchInstaller(): String? {
        if (castActive()) return "Stop casting before installing the update."
        val file = verifiedApk?.takeIf { it.isFile } ?: return "Download and verify the update first."
        // The installer is not started until the user has allowed this app to request package
        // installs.
        if (!context.packageManager.canRequestPackageInstalls()) {
            return "Allow Daldatro to install updates, then tap Install again."
        }
        // The APK is shared as a content URI through the FileProvider with authority packageName +
        // ".updates", whose paths must cover files/updates.
        val uri = FileProvider.getUriForFile(context, "${context.packageName}.updates", file)
        // NEW_TASK is required because an application context starts the activity; the read grant
        // lets the installer open the URI.
        context.startActivity(
            Intent(Intent.ACTION_VIEW)
                .setDataAndType(uri, "application/vnd.android.package-archive")
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION)
        )
        return null
    }

    /**
     * Interrupts the running job and drops queued ones; after this the executor rejects new jobs.
     */
    fun shutdown() {
        cancel()
        executor.shutdownNow()
    }

    /**
     * Restores a saved download only if it is still newer than the installed app and its file
     * still has the saved size; otherwise the saved state and file are removed. The hash and
     * signer are checked later by prepareInstall.
     */
    private fun restoreDownload() {
        val raw = preferences.getString("verified_manifest", null) ?: return
        val filename = preferences.getString("verified_file", null) ?: return
        val manifest = UpdateContract.parseManifest(
            raw,
            "https://updates.example",
            Build.VERSION.SDK_INT,
            context.packageName
        ) ?: return clearDownload()
        // If the installed package cannot be read, Long.MAX_VALUE makes any saved download look
        // outdated, so it is cleared.
        val current = runCatching {
            context.packageManager.getPackageInfo(context.packageName, PackageManager.GET_SIGNING_CERTIFICATES)
                .longVersionCodeCompat()
        }
            .getOrDefault(Long.MAX_VALUE)
        val file = File(context.filesDir, "updates/$filename")
        if (manifest.versionCode <= current || !file.isFile || file.length() != manifest.sizeBytes) {
            clearDownload()
            return
        }
        downloadedManifest = manifest
        // The restored manifest also becomes the available one, so download and status work
        // without a new check.
        available = manifest
        verifiedApk = file
    }

    /**
     * Every manifest field is stored as JSON so restoreDownload can pass it back through
     * parseManifest. Only the file name is saved, and restoreDownload resolves it under
     * files/updates.
     */
    private fun persistDownload(manifest: UpdateManifest, file: File) {
        val json = JSONObject()
            .put("versionCode", manifest.versionCode)
            .put("versionName", manifest.versionName)
            .put("packageName", manifest.packageName)
            .put("apkUrl", manifest.apkUrl)
            .put("sha256", manifest.sha256)
            .put("sizeBytes", manifest.sizeBytes)
            .put("minSdk", manifest.minSdk)
            .put("publishedAt", manifest.publishedAt)
            .put("releaseNotes", manifest.releaseNotes)
            .put("channel", manifest.channel)
        preferences.edit()
            .putString("verified_manifest", json.toString())
            .putString("verified_file", file.name)
            .apply()
    }

    /**
     * Removes the APK, the in-memory references and the saved keys; available is left unchanged.
     */
    private fun clearDownload() {
        // The versioned APK goes with its reference; on restore only the persisted name knows it.
        (verifiedApk ?: preferences.getString("verified_file", null)?.let { File(context.filesDir, "updates/$it") })?.delete()
        verifiedApk = null
        downloadedManifest = null
        preferences.edit().remove("verified_manifest").remove("verified_file").apply()
    }

    /**
     * Installing is refused while a cast session is in any of these states.
     */
    private fun castActive() = CastService.currentState in setOf(
        "connecting", "waiting", "live", "reconnecting"
    )

    /**
     * Reads the APK's own metadata and rejects it unless metadataMatches accepts its package,
     * version code and minSdk, and its signers equal the installed app's signers.
     */
    private fun verifyArchive(file: File, manifest: UpdateManifest) {
        val archive = context.packageManager.getPackageArchiveInfo(
            file.absolutePath,
            PackageManager.GET_SIGNING_CERTIFICATES
        ) ?: throw IllegalStateException("artifact: metadata")
        // -1 is passed when the archive has no application info.
        val minSdk = archive.applicationInfo?.minSdkVersion ?: -1
        if (!UpdateContract.metadataMatches(
                manifest,
                archive.packageName,
                archive.longVersionCodeCompat(),
                minSdk
            )
        ) {
            throw IllegalStateException("artifact: identity")
        }
        val installed = context.packageManager.getPackageInfo(
            context.packageName,
            PackageManager.GET_SIGNING_CERTIFICATES
        )
        val archiveSigners = certificateDigests(archive)
        val installedSigners = certificateDigests(installed)
        // Signers are compared as sets of SHA-256 certificate digests, and an archive with no
        // signers always fails.
        if (archiveSigners.isEmpty() || archiveSigners != installedSigners) {
            throw IllegalStateException("artifact: signer")
        }
    }

    /**
     * Checks the size first because it is cheap, then the full hash, then the archive metadata and
     * signers.
     */
    private fun verifyArchiveAndHash(file: File, manifest: UpdateManifest) {
        if (file.length() != manifest.sizeBytes) {
            throw IllegalStateException("artifact: size")
        }
        val digest = MessageDigest.getInstance("SHA-256")
        file.inputStream().use { input ->
            val buffer = ByteArray(64 * 1024)
            while (true) {
                val read = input.read(buffer)
                if (read < 0) break
                digest.update(buffer, 0, read)
            }
        }
        if (digest.digest().toHex() != manifest.sha256) {
            throw IllegalStateException("artifact: checksum")
        }
        verifyArchive(file, manifest)
    }

    /**
     * longVersionCode includes the major version bits, unlike the deprecated int versionCode.
     */
    private fun PackageInfo.longVersionCodeCompat(): Long = longVersionCode

    private fun certificateDigests(info: PackageInfo): Set<String> {
        // Only the current apkContentsSigners are used, and missing signing info gives an empty
        // set, which verifyArchive rejects.
        val signingInfo = info.signingInfo ?: return emptySet()
        val signers = signingInfo.apkContentsSigners ?: emptyArray<Signature>()
        return signers.map { MessageDigest.getInstance("SHA-256").digest(it.toByteArray()).toHex() }.toSet()
    }

    /**
     * The manifest defaults to available as read at call time; each status also carries the
     * installed version name and the current downloaded manifest.
     */
    private fun status(
        state: String,
        message: String,
        manifest: UpdateManifest? = available,
        bytes: Long = 0
    ): UpdateStatus {
        val current = context.packageManager
            .getPackageInfo(context.packageName, PackageManager.GET_SIGNING_CERTIFICATES).versionName.orEmpty()
        return UpdateStatus(state, message, current, manifest, downloadedManifest, bytes)
    }

    private fun withCurrentDownload(current: UpdateStatus): UpdateStatus =
        current.copy(downloaded = downloadedManifest)

    /**
     * lastStatus is recorded before the callback runs, so currentStatus returns it even if the
     * callback throws.
     */
    private fun emit(callback: (UpdateStatus) -> Unit, value: UpdateStatus) {
        lastStatus = value
        callback(value)
    }

    /**
     * Maps internal messages to user text by prefix; any other message, including null, is treated
     * as a network problem.
     */
    private fun safeError(error: Throwable): String {
        val message = error.message
        return when {
            message == "cancelled" -> "Download cancelled. The previous verified update, if any, is still available."
            message?.startsWith("artifact:") == true || message?.startsWith("manifest:") == true ->
                "Update couldn't be verified. Download it again or check for a newer update."
            else -> "Couldn't reach the update service. Check the connection and try again."
        }
    }

    /**
     * Two lowercase hex digits per byte, so a SHA-256 digest becomes 64 characters.
     */
    private fun ByteArray.toHex() = joinToString("") { "%02x".format(it) }
}
