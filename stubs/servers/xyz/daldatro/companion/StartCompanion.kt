package xyz.daldatro.companion

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/**
 * The start command (see README): Robolectric, the host here, launches MainActivity with the
 * stand-in servers running, and prints what the screen shows. Not part of the test run.
 */
@RunWith(RobolectricTestRunner::class)
class StartCompanion {
    @Test
    fun start() {
        val server = StubServers.start()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val web = activity.page()
        println("Stand-in servers on ${server.hostName}:${server.port}")
        println("Screen: ${activity.title}")
        println("Loaded: ${web.lastLoadedUrl}")
        println("Bridge: ${web.getJavascriptInterface(MainActivity.BRIDGE)?.let { MainActivity.BRIDGE }}")
        println("Cast request open on companion-host.example (castEnrollment requestId): ${CompanionHost.open("Living room TV")}")
    }
}
