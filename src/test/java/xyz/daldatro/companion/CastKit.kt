package xyz.daldatro.companion

import android.Manifest
import android.app.Activity
import android.app.ActivityOptions
import android.content.Intent
import android.media.projection.IMediaProjection
import android.media.projection.IMediaProjectionCallback
import android.media.projection.MediaProjectionManager
import android.os.Bundle
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import org.webrtc.VideoSink

val castApp get() = RuntimeEnvironment.getApplication()

/** The system's projection grant (see NOTES.md): MediaProjection talks to it; stop() ends it. */
class TestProjection : IMediaProjection.Stub() {
    var callback: IMediaProjectionCallback? = null
    var stopped = false
    override fun start(cb: IMediaProjectionCallback) { callback = cb }
    override fun stop() { stopped = true; callback?.onStop() }
    fun resize(width: Int, height: Int) = callback!!.onCapturedContentResize(width, height)
    override fun canProjectAudio() = true
    override fun canProjectVideo() = true
    override fun canProjectSecureVideo() = false
    override fun applyVirtualDisplayFlags(flags: Int) = flags
    override fun registerCallback(cb: IMediaProjectionCallback) = Unit
    override fun unregisterCallback(cb: IMediaProjectionCallback) = Unit
    override fun getLaunchCookie(): ActivityOptions.LaunchCookie? = null
    override fun setLaunchCookie(cookie: ActivityOptions.LaunchCookie?) = Unit
    override fun getTaskId() = -1
    override fun setTaskId(id: Int) = Unit
    override fun isValid() = true
    override fun notifyVirtualDisplayCreated(id: Int) = Unit
    fun intent(): Intent = Intent().putExtras(Bundle().apply { putBinder("android.media.projection.extra.EXTRA_MEDIA_PROJECTION", this@TestProjection) })
    fun projection() = castApp.getSystemService(MediaProjectionManager::class.java).getMediaProjection(Activity.RESULT_OK, intent())
}

fun idleUntil(done: () -> Boolean) {
    repeat(500) { shadowOf(Looper.getMainLooper()).idle(); if (done()) return; Thread.sleep(10) }
    throw AssertionError("timed out")
}

fun View.findText(text: String): TextView? = if (this is TextView && this.text.toString() == text) this
    else (this as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { group.getChildAt(it).findText(text) } }

fun Activity.findText(text: String) = window.decorView.findText(text)

fun castActivity(code: String): CastActivity = Robolectric.buildActivity(
    CastActivity::class.java, Intent(castApp, CastActivity::class.java).putExtra(CastActivity.EXTRA_ENROLLMENT, code),
).setup().get()

/** A user's cast to "Den" with castApp audio: enrolled, started, consented, the receiver accepted. */
class LiveCast(touch: Boolean = false) {
    val projection = TestProjection()
    val activity = castActivity(CompanionHost.open("Den"))
    val service: CastService

    init {
        shadowOf(castApp).grantPermissions(Manifest.permission.POST_NOTIFICATIONS, Manifest.permission.RECORD_AUDIO)
        if (touch) Settings.Secure.putString(castApp.contentResolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES, "${castApp.packageName}/${DaldatroAccessibilityService::class.java.name}")
        idleUntil { activity.findText("Ready") != null }
        activity.findText("App audio")!!.performClick()
        if (touch) activity.findText("Allow screen control for this cast")!!.performClick()
        activity.findText("Start casting")!!.performClick()
        shadowOf(activity).receiveResult(shadowOf(activity).peekNextStartedActivityForResult().intent, Activity.RESULT_OK, projection.intent())
        service = Robolectric.buildService(CastService::class.java, shadowOf(castApp).nextStartedService).create().startCommand(0, 1).get()
        idleUntil { CastService.currentState == "waiting" }
        CompanionHost.accept()
        idleUntil { activity.findText("Live on Den") != null }
    }

    /** Delivers what the activity started (its Hide, Mute and Stop) to the service. */
    fun click(label: String) {
        activity.findText(label)!!.performClick()
        service.onStartCommand(shadowOf(castApp).nextStartedService, 0, 2)
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** The luma of an outgoing frame captured after this call. */
    fun luma(): Int {
        val seen = LinkedBlockingQueue<Int>()
        val sink = VideoSink { seen.add(it.buffer.toI420().dataY.get(0).toInt() and 255) }
        service.videoTrack!!.addSink(sink)
        seen.poll(2, TimeUnit.SECONDS)
        return seen.poll(2, TimeUnit.SECONDS)!!.also { service.videoTrack!!.removeSink(sink) }
    }
}
