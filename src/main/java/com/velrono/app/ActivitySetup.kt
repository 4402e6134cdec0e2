/*
 * Routes the back button through the WebView's history: install registers a callback, such as
 * WebBackCallback, on the activity's dispatcher, bound to the activity's lifecycle.
 */
package com.velrono.app

import androidx.activity.OnBackPressedCallback

object ActivitySetup {
    fun install(activity: MainActivity, callback: OnBackPressedCallback) {
        activity.onBackPressedDispatcher.addCallback(activity, callback)
    }
}

/**
 * Back goes back through the WebView's history; with none left, the default back (finish) runs.
 */
class WebBackCallback(private val activity: MainActivity) : OnBackPressedCallback(true) {
    override fun handleOnBackPressed() {
        if (activity.webView.canGoBack()) {
            activity.webView.goBack()
        } else {
            // The callback is turned off for the re-dispatch, so the press skips it and reaches
            // the default handler, then turned back on so later presses walk history again.
            isEnabled = false
            activity.onBackPressedDispatcher.onBackPressed()
            isEnabled = true
        }
    }
}
