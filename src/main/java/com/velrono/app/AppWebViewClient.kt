/*
 * Keeps the activity's web view state in step with page loads: each visited, started or finished
 * URL refreshes the activity's origin check, and page start and finish switch the refresh spinner
 * on and off. A main-frame load failure or gateway error shows the offline view. Navigation on
 * allowed origins stays in the web view, other main-frame links go to an outside app, and subframe
 * loads elsewhere are blocked. The mainFrameError flag is reset on page start, so onPageFinished
 * hides the offline view only when no error arrived during that load.
 */
package com.velrono.app

import android.content.Intent
import android.graphics.Bitmap
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient

import androidx.core.view.isVisible

class AppWebViewClient(
    private val activity: MainActivity,
) : WebViewClient() {
    override fun doUpdateVisitedHistory(
        view: WebView?,
        url: String?,
        isReload: Boolean,
    ) {
        activity.updateOriginAllowed(url)
    }

    override fun onPageStarted(
        view: WebView?,
        url: String?,
        favicon: Bitmap?,
    ) {
        activity.updateOriginAllowed(url)
        // Reset here so an error from an earlier load can't keep the offline view visible after
        // this load finishes.
        activity.mainFrameError = false
        activity.pullToRefreshEnabled = true
        activity.swipe.isRefreshing = true
    }

    override fun shouldOverrideUrlLoading(
        view: WebView,
        request: WebResourceRequest,
    ): Boolean {
        val u = request.url
        // First-party APK download links are handed to download.
        if (AppConfig.originOf(u.toString()) in AppConfig.allowedOrigins && u.path == "/download/android") {
            activity.download(u.toString(), activity.webView.settings.userAgentString, null, "application/vnd.android.package-archive")
            return true
        }
        // Returning false lets the web view load the URL itself; returning true cancels the load.
        return if (AppConfig.originOf(u.toString()) in AppConfig.allowedOrigins) {
            false
        } else if (!request.isForMainFrame) {
            // Subframe requests to other origins are dropped without opening anything.
            true
        } else {
            when (u.scheme?.lowercase()) {
                "mailto", "tel", "http", "https" -> {
                    try {
                        activity.startActivity(
                            Intent(Intent.ACTION_VIEW, u).addCategory(Intent.CATEGORY_BROWSABLE),
                        )
                    } catch (e: Exception) {
                        // No app can open the link; ignore it.
                    }
                    // Consumed even when no app handled the link, so the web view never loads the
                    // foreign page itself.
                    true
                }
                else -> true
            }
        }
    }

    override fun onPageFinished(
        view: WebView?,
        url: String?,
    ) {
        activity.updateOriginAllowed(url)
        activity.swipe.isRefreshing = false
        if (!activity.mainFrameError) activity.offlineView.isVisible = false
        // First navigation after a reset: drop the earlier back stack,
        // then clear the flag.
        if (activity.clearHistoryPending) {
            activity.clearHistoryPending = false
            activity.webView.clearHistory()
        }
        // Tries push registration again after every finished page while it is not yet registered.
        if (!ServerSync.fcmRegistered) activity.launchPushRegistration(false)
    }

    override fun onReceivedError(
        view: WebView,
        request: WebResourceRequest,
        error: WebResourceError,
    ) {
        if (request.isForMainFrame) {
            activity.mainFrameError = true
            activity.offlineView.isVisible = true
        }
    }

    override fun onReceivedHttpError(
        view: WebView,
        request: WebResourceRequest,
        response: WebResourceResponse,
    ) {
        // Only gateway errors (502-504) on the main frame show the
        // offline view.
        if (request.isForMainFrame && response.statusCode in 502..504) {
            activity.mainFrameError = true
            activity.offlineView.isVisible = true
        }
    }
}
