/*
 * Drives MainActivity under Robolectric and checks, through its WebView, that view's WebViewClient
 * and the shadows of the system services it calls, how the app gates origins, routes links, shows
 * its offline cover, refreshes, downloads and handles back. Pages, requests and errors are fed
 * straight to the client's callbacks, and results are read back from the shadows: loaded or
 * evaluated URLs, reload and goBack counts, started intents, enqueued downloads and toasts. Each
 * test must set the activity field before anything reads client, since client reads that field and
 * lateinit throws while it is unset.
 */
package com.velrono.app

import android.app.DownloadManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.webkit.CookieManager
import android.webkit.WebResourceError
import android.webkit.WebResourceResponse
import android.webkit.WebViewClient
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class WebShellTest {
    /**
     * A getter, not a stored value, so each use reads the client of whichever activity the field
     * holds at that moment.
     */
    private val client get() = activity.webView.webViewClient
    private lateinit var activity: MainActivity

    @Test
    fun deepLinkWhileRunningLoadsAllowedLinkElseStartPage() {
        val controller = start(null)
        activity = controller.get()
        // A link on the allowed origin is expected to load as given, query included, while a link
        // to another host falls back to the start page.
        controller.newIntent(intentFor("$START?txn=9"))
        assertEquals("$START?txn=9", activity.loadedUrl())
        controller.newIntent(intentFor("https://evil.example/app?txn=9"))
        assertEquals(START, activity.loadedUrl())
    }

    @Test
    fun originGateFollowsThePage() {
        activity = launch()
        activity.pageLoaded("https://evil.example/")
        assertFalse(activity.originAllowed)
        // A fragment change reported as a history update must reopen the gate, so the gate follows
        // in-page navigation and not only full page loads.
        client.doUpdateVisitedHistory(activity.webView, "https://keyward.example/app#x", false)
        assertTrue(activity.originAllowed)
        // A host that only begins with the allowed host as a label is refused, so the whole host
        // is matched, not a prefix.
        client.onPageStarted(activity.webView, "https://keyward.example.evil.example/", null)
        assertFalse(activity.originAllowed)
    }

    @Test
    fun linkRouting() {
        activity = launch()
        val route = { url: String, mainFrame: Boolean -> client.shouldOverrideUrlLoading(activity.webView, Request(url, mainFrame)) }
        // false means the WebView loads the page itself; true means the app took the link over or
        // dropped it.
        assertFalse(route("https://keyward.example/settings", true))
        assertTrue(route("mailto:help@keyward.example", true))
        assertEquals(Intent.ACTION_VIEW, shadowOf(activity).nextStartedActivity.action)
        assertTrue(route("https://elsewhere.example/", false))
        // The null check after this shows that no activity was started for it, since the mailto
        // intent was already taken off the queue above.
        assertTrue(route("intent://x#Intent;end", true))
        assertNull(shadowOf(activity).nextStartedActivity)
        // The download path on the allowed host goes to DownloadManager instead of the WebView.
        assertTrue(route("https://keyward.example/download/android", true))
        assertEquals(1, shadowOf(downloads()).requestCount)
    }

    @Test
    fun offlineCoverShowsOnMainFrameErrorsAndRetryRecreates() {
        val controller = start("$START?txn=3")
        activity = controller.get()
        val offline = activity.offlineView
        // A 404 on the main frame leaves the cover hidden, so only some statuses count as offline.
        client.onReceivedHttpError(activity.webView, Request(START), WebResourceResponse("text/html", "utf-8", 404, "Not Found", null, null))
        assertEquals(View.GONE, offline.visibility)
        client.onReceivedHttpError(activity.webView, Request(START), WebResourceResponse("text/html", "utf-8", 503, "Unavailable", null, null))
        // The cover is checked only after the failed page finishes, so it need not show at the
        // moment of the 503.
        client.onPageFinished(activity.webView, START)
        assertEquals(View.VISIBLE, offline.visibility)
        activity.pageLoaded(START)
        assertEquals(View.GONE, offline.visibility)
        // Retry is expected to recreate the activity, and the new instance reloads the URL the
        // first one was started with, query included.
        offline.clickButton()
        assertNotSame(activity, controller.get())
        assertEquals("$START?txn=3", controller.get().loadedUrl())
    }

    @Test
    fun pullToRefreshOnlyAtTopAndSoftOnApp() {
        activity = launch()
        val swipe = activity.swipe
        activity.pageLoaded(START)
        assertFalse(swipe.canChildScrollUp())
        // Turning pull-to-refresh off through the bridge makes the layout report its child as
        // scrolled, which blocks the gesture, and the next page load turns it back on.
        PushBridge(activity).setPullToRefresh(false)
        assertTrue(swipe.canChildScrollUp())
        activity.pageLoaded(START)
        assertFalse(swipe.canChildScrollUp())

        // SwipeRefreshLayout has no getter for its listener, so it is read from the private
        // mListener field; if the field were renamed, getDeclaredField would throw.
        val refresh = SwipeRefreshLayout::class.java.getDeclaredField("mListener")
            .apply { isAccessible = true }.get(swipe) as SwipeRefreshLayout.OnRefreshListener
        val web = shadowOf(activity.webView)
        // The refresh first asks the page what to do by running a script that calls refresh(); the
        // callback gets the JSON-quoted answer.
        refresh.onRefresh()
        assertTrue(web.lastEvaluatedJavascript.contains("refresh()"))
        // A "soft" answer must not reload at once, but one reload still follows within 700 ms of
        // looper time.
        web.lastEvaluatedJavascriptCallback.onReceiveValue("\"soft\"")
        assertEquals(0, web.reloadInvocations)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700))
        assertEquals(1, web.reloadInvocations)
        web.lastEvaluatedJavascriptCallback.onReceiveValue("\"reload\"")
        assertEquals(2, web.reloadInvocations)
        // After a main-frame error the refresh reloads in full.
        client.onReceivedError(activity.webView, Request(START), object : WebResourceError() {
            override fun getErrorCode() = WebViewClient.ERROR_HOST_LOOKUP
            override fun getDescription() = "offline"
        })
        // No script answer is awaited after the error, so the count goes straight to 3.
        refresh.onRefresh()
        assertEquals(3, web.reloadInvocations)
    }

    @Test
    fun downloadsFromAllowedOriginsWithCookies() {
        activity = launch()
        // The cookie is set for the allowed origin so that the enqueued request can be checked for
        // carrying it.
        CookieManager.getInstance().setCookie("https://keyward.example", "session=abc")
        val listener = shadowOf(activity.webView).downloadListener
        listener.onDownloadStart("https://elsewhere.example/f.pdf", "UA", null, "application/pdf", 1)
        assertEquals(0, shadowOf(downloads()).requestCount)
        listener.onDownloadStart("https://keyward.example/files/report.pdf", "UA", null, "application/pdf", 1)
        // The shadow DownloadManager's query gives back the id, and the shadow of that request
        // exposes its title and headers.
        val id = downloads().query(DownloadManager.Query()).use { it.moveToFirst(); it.getLong(it.getColumnIndexOrThrow(DownloadManager.COLUMN_ID)) }
        val request = shadowOf(shadowOf(downloads()).getRequest(id))
        // With no content disposition, both the title and the toast are expected to be the file
        // name from the URL.
        assertEquals("report.pdf", request.title)
        assertTrue(request.requestHeaders.any { it.first == "Cookie" && it.second.contains("session=abc") })
        assertEquals("report.pdf", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun backGoesThroughHistoryThenFinishes() {
        activity = launch()
        // With history available, back is expected to step the WebView back rather than finish.
        shadowOf(activity.webView).setCanGoBack(true)
        activity.onBackPressedDispatcher.onBackPressed()
        assertEquals(1, shadowOf(activity.webView).goBackInvocations)
        assertFalse(activity.isFinishing)
        shadowOf(activity.webView).setCanGoBack(false)
        activity.onBackPressedDispatcher.onBackPressed()
        assertTrue(activity.isFinishing)
    }

    private fun downloads() = activity.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
}
