package com.velrono.app

import android.webkit.ValueCallback

/**
 * Reloads the web view once a script result arrives; a "soft" result
 * runs the reload after a short delay instead.
 */
class SoftReloadCallback(
    private val activity: MainActivity,
) : ValueCallback<String> {
    override fun onReceiveValue(result: String?) {
        // A null result always reloads at once. The value arrives JSON-encoded, so the string soft
        // is "\"soft\"". Posting on the swipe view runs the delayed reload on the UI thread.
        if (result != null && "\"soft\"" == result) {
            activity.swipe.postDelayed({ activity.webView.reload() }, 700)
        } else {
            activity.webView.reload()
        }
    }
}
