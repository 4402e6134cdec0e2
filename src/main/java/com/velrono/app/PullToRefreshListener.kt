/*
 * Handles a swipe on the refresh layout. When the page is the allowed origin's /app page and no
 * main-frame error is pending, the page is asked to refresh itself; otherwise the WebView reloads.
 * The script's answer goes to SoftReloadCallback.
 */
package com.velrono.app

import android.net.Uri
import android.webkit.WebView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

/**
 * Pull-to-refresh: a soft in-page refresh on the trusted "/app" page, otherwise a full reload.
 */
class PullToRefreshListener(@JvmField val activity: MainActivity) : SwipeRefreshLayout.OnRefreshListener {
    override fun onRefresh() {
        val webView: WebView = activity.webView
        val host = AppConfig.originOf(webView.url)
        // On the trusted "/app" page a soft in-page refresh is tried before a full reload
        var soft = false
        // A null or untrusted host skips the soft check and falls through to reload().
        if (host != null && AppConfig.allowedOrigins.contains(host)) {
            // Uri.path leaves out the query, so a url with ?txn=7 on /app still counts as /app.
            val path = Uri.parse(activity.webView.url).path
            // A null path counts as empty, so only an exact "/app" path with
            // no main-frame error pending takes the soft route.
            soft = (path ?: "") == "/app" && !activity.mainFrameError
        }
        if (soft) {
            // The script calls refresh() and yields 'soft' only when STATE is set and
            // refresh is a function, otherwise 'reload'. SoftReloadCallback receives
            // that string.
            activity.webView.evaluateJavascript(
                "(typeof STATE!=='undefined' && STATE!==null && typeof refresh==='function') ? (refresh(), 'soft') : 'reload'",
                SoftReloadCallback(activity)
            )
        } else {
            // A trailing slash also lands here, because /app/ is not /app.
            activity.webView.reload()
        }
    }
}
