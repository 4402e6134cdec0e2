/*
 * Drives PushBridge.logout in three situations. On a page outside the allowed origin it does
 * nothing. With a session it runs the page script, then unsubscribes push and logs out on the
 * server, clears the cookie and loads the start page. Without a session it runs the script but
 * sends nothing.
 */
package com.velrono.app

import android.webkit.CookieManager
import okhttp3.mockwebserver.MockResponse
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class LogoutTest {
    @Test
    fun logoutEndsTheSessionAndLoadsTheStartPage() {
        val server = localServer()
        val activity = launch()
        val web = shadowOf(activity.webView)
        activity.pageLoaded("https://elsewhere.example/")
        PushBridge(activity).logout()
        waitFor { true }
        // No script ran, because the page was not on an allowed origin.
        assertNull(web.lastEvaluatedJavascript)

        activity.pageLoaded("$START/settings")
        signIn("abc")
        // One 200 answer for each of the two requests checked below.
        repeat(2) { server.enqueue(MockResponse().setResponseCode(200)) }
        PushBridge(activity).logout()
        waitFor { web.lastEvaluatedJavascript != null }
        // The WebView answers the page script's callback.
        web.lastEvaluatedJavascriptCallback.onReceiveValue("\"ok\"")
        waitFor { ShadowToast.getTextOfLatestToast() == activity.getString(R.string.hint_logout) }
        // The requests arrive in this order, and each carries the session header.
        for (path in listOf("/api/push/unsub", "/api/logout")) {
            val request = server.takeRequest(1, TimeUnit.SECONDS)!!
            assertEquals(path, request.path)
            assertEquals("abc", request.getHeader("x-velrono-session"))
        }
        assertNull(CookieManager.getInstance().getCookie("https://keyward.example"))
        assertEquals(START, activity.loadedUrl())
        assertFalse(ServerSync.fcmRegistered)

        // Without a session no request is made.
        val answered = web.lastEvaluatedJavascriptCallback
        PushBridge(activity).logout()
        waitFor { web.lastEvaluatedJavascriptCallback !== answered }
        web.lastEvaluatedJavascriptCallback.onReceiveValue("\"ok\"")
        waitFor { true }
        // Still only the two earlier requests: the logout without a session sent nothing.
        assertEquals(2, server.requestCount)
        server.shutdown()
    }
}
