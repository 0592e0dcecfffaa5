/*
 * Checks NativeCapabilityReader.snapshot by changing each capability at its own source and reading
 * all of them back together. The sources are the enabled accessibility services, granted
 * permissions, the native_setup preferences and the package manager's install permission. The
 * first SetupSnapshot field stays UNAVAILABLE throughout, because nothing here changes it.
 */
package xyz.daldatro.companion

import android.Manifest
import android.accessibilityservice.AccessibilityServiceInfo
import android.content.pm.ResolveInfo
import android.content.pm.ServiceInfo
import android.view.accessibility.AccessibilityManager
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class NativeCapabilityReaderTest {
    private val app = RuntimeEnvironment.getApplication()

    private fun service(packageName: String) = AccessibilityServiceInfo().apply {
        // setResolveInfo is not public API, so reflection attaches a ResolveInfo naming
        // DaldatroAccessibilityService under the given package.
        javaClass.getDeclaredMethod("setResolveInfo", ResolveInfo::class.java).invoke(this, ResolveInfo().apply {
            serviceInfo = ServiceInfo().also { it.packageName = packageName; it.name = DaldatroAccessibilityService::class.java.name }
        })
    }

    @Test
    fun eachCapabilityFollowsItsOwnSource() {
        val fresh = NativeCapabilityReader.snapshot(app)
        assertEquals(SetupSnapshot(CapabilityState.UNAVAILABLE, CapabilityState.ACTION_NEEDED, CapabilityState.ACTION_NEEDED,
            CapabilityState.ACTION_NEEDED, CapabilityState.ACTION_NEEDED, 0), fresh)

        val accessibility = shadowOf(app.getSystemService(AccessibilityManager::class.java))
        // An enabled service of the same class in another package leaves touch at ACTION_NEEDED.
        // Only this app's package makes it READY.
        accessibility.setEnabledAccessibilityServiceList(listOf(service("other.app")))
        assertEquals(CapabilityState.ACTION_NEEDED, NativeCapabilityReader.snapshot(app).touch)
        accessibility.setEnabledAccessibilityServiceList(listOf(service(app.packageName)))
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        // RECORD_AUDIO is asked but not granted, giving the DENIED field. completed_version is
        // read back as the snapshot's last value.
        app.getSharedPreferences("native_setup", 0).edit().putBoolean(SetupState.askedKey(Manifest.permission.RECORD_AUDIO), true)
            .putInt("completed_version", 405000).commit()
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        assertEquals(SetupSnapshot(CapabilityState.UNAVAILABLE, CapabilityState.DENIED, CapabilityState.READY,
            CapabilityState.READY, CapabilityState.READY, 405000), NativeCapabilityReader.snapshot(app))
    }
}
