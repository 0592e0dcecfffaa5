/*
 * page assumes the WebView is the content view's first child. post calls postMessage by reflection
 * on the object registered under MainActivity.BRIDGE.
 */
package xyz.daldatro.companion

import android.view.ViewGroup
import android.webkit.WebView
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowWebView

/** The page's side of MainActivity's bridge: its WebView, and a call of DaldatroNative.postMessage. */
fun MainActivity.page(): ShadowWebView = shadowOf(findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as WebView)

fun ShadowWebView.post(raw: String) {
    getJavascriptInterface(MainActivity.BRIDGE).let { it.javaClass.getMethod("postMessage", String::class.java).invoke(it, raw) }
}
