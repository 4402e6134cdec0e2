package com.velrono.app

import android.content.Intent
import android.net.Uri
import android.webkit.JavascriptInterface

import androidx.browser.customtabs.CustomTabsIntent

import kotlinx.coroutines.launch

// Methods that act on the app only run while the loaded page's origin
// is allowed.
class PushBridge(
    private val activity: MainActivity,
) {
    @JavascriptInterface
    fun pushEnabled(): Boolean = AppConfig.isPushEnabled() && ServerSync.fcmRegistered
    @JavascriptInterface
    fun version(): String = "2.2.5"
    @JavascriptInterface
    fun setPullToRefresh(enable: Boolean) {
        // Only sets a flag here, so no hop to the UI thread is needed.
        if (activity.originAllowed) activity.pullToRefreshEnabled = enable
    }
    @JavascriptInterface
    fun openSettings() {
        // JavaScript interface calls arrive off the UI thread, so the settings screen is posted to
        // it.
        if (activity.originAllowed) activity.runOnUiThread { activity.showAppSettings() }
    }

    // Only targets on an allowed origin are opened.
    @JavascriptInterface
    fun openExternal(url: String): Boolean {
        if (!activity.originAllowed) return false
        val u = Uri.parse(url)
        // The target is checked too, not just the current page, so the page cannot open arbitrary
        // URLs.
        if (AppConfig.originOf(url) !in AppConfig.allowedOrigins) return false
        activity.runOnUiThread {
            runCatching {
                // If Custom Tabs cannot launch, a plain view intent is tried; a failure there is
                // dropped.
                CustomTabsIntent.Builder().setShowTitle(true).build().launchUrl(activity, u)
            }.onFailure {
                runCatching { activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url))) }
            }
        }
        // True means the launch was queued, not that it succeeded.
        return true
    }

    // Starts push registration when push is available but not registered
    // yet. Returns false when the origin is not allowed or push is not
    // available.
    @JavascriptInterface
    fun enablePush(): Boolean {
        if (!activity.originAllowed) return false
        if (!AppConfig.isPushEnabled()) return false
        // Already registered counts as success without asking for permission again.
        if (ServerSync.fcmRegistered) return true
        activity.runOnUiThread { activity.requestNotificationPermission() }
        // True means the request was queued, not that registration finished.
        return true
    }

    // Signs out: the page's data, the session and push are cleared and the start page loads.
    @JavascriptInterface
    fun logout() {
        if (activity.originAllowed) activity.runOnUiThread { activity.scope.launch { logout(activity) } }
    }
}
