/*
 * Builds a SetupSnapshot from the package manager, runtime permissions, notification settings,
 * enabled accessibility services and the native_setup preferences. Each capability maps to a
 * CapabilityState. Runtime permissions go through permission, which returns DENIED instead of
 * ACTION_NEEDED when a flag is stored under SetupState.askedKey for that permission.
 */
package xyz.daldatro.companion

import android.Manifest
import android.accessibilityservice.AccessibilityServiceInfo
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.view.accessibility.AccessibilityManager
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat

object NativeCapabilityReader {
  fun snapshot(context: Context): SetupSnapshot {
    val hasCameraHardware = context.packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY)
    val camera = if (hasCameraHardware) permission(context, Manifest.permission.CAMERA)
      else CapabilityState.UNAVAILABLE
    val audio = permission(context, Manifest.permission.RECORD_AUDIO)
    // Before Android 13 there is no notification permission to check, so the app-level
    // notification toggle alone chooses between NOT_NEEDED and ACTION_NEEDED.
    val notifications = if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
      if (NotificationManagerCompat.from(context).areNotificationsEnabled()) CapabilityState.NOT_NEEDED
        else CapabilityState.ACTION_NEEDED
    } else {
      permission(context, Manifest.permission.POST_NOTIFICATIONS)
    }
    // Touch is READY only when this package's own DaldatroAccessibilityService is enabled.
    // Matching both package and class name ignores every other enabled service.
    val accessibility = context.getSystemService(AccessibilityManager::class.java)
      .getEnabledAccessibilityServiceList(AccessibilityServiceInfo.FEEDBACK_ALL_MASK)
      .any {
        it.resolveInfo.serviceInfo.packageName == context.packageName &&
          it.resolveInfo.serviceInfo.name == DaldatroAccessibilityService::class.java.name
      }
    val updates = if (context.packageManager.canRequestPackageInstalls())
      CapabilityState.READY else CapabilityState.ACTION_NEEDED
    // Defaults to 0 when no completed setup version has been stored.
    val completed = context.getSharedPreferences("native_setup", Context.MODE_PRIVATE)
      .getInt("completed_version", 0)
    return SetupSnapshot(
      camera = camera,
      audio = audio,
      notifications = notifications,
      touch = if (accessibility) CapabilityState.READY else CapabilityState.ACTION_NEEDED,
      updates = updates,
      completedVersion = completed,
    )
  }
  private fun permission(context: Context, name: String) =
    if (ContextCompat.checkSelfPermission(context, name) == PackageManager.PERMISSION_GRANTED)
      CapabilityState.READY else {
        val denied = context.getSharedPreferences("native_setup", Context.MODE_PRIVATE)
          .getBoolean(SetupState.askedKey(name), false)
        if (denied) CapabilityState.DENIED else CapabilityState.ACTION_NEEDED
      }
}
