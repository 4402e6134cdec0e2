package com.velrono.app

import android.webkit.CookieManager
import android.webkit.WebStorage
import android.widget.Toast

import kotlin.coroutines.resume

import kotlinx.coroutines.suspendCancellableCoroutine

import org.json.JSONObject

suspend fun logout(activity: MainActivity) {
    val cm = CookieManager.getInstance()
    cm.flush()
    val session = ServerSync.getSessionCookie()
    // Let the page unsubscribe push with the session header, then clear
    // its local and session storage.
    val headers = if (session.isNotEmpty()) "{'x-velrono-session':${JSONObject.quote(session)}}" else "{}"
    val js = "var __appH=$headers;fetch('/api/push/unsub',{method:'POST',headers:__appH,keepalive:true}).catch(function(){});try{localStorage.clear();sessionStorage.clear();}catch(e){}'ok';"
    // Waits for the script, so the fetch is started and storage is cleared before the cookies are
    // removed.
    suspendCancellableCoroutine { cont ->
        activity.webView.evaluateJavascript(js) { cont.resume(Unit) }
    }
    if (session.isNotEmpty()) {
        // These requests run while the session value is still known, before the cookies are
        // removed.
        ServerSync.postJson("/api/push/unsub", session)
        // Tell the server to end the session.
        ServerSync.postJson("/api/logout", session)
    }
    // Wait until the cookies are removed before flushing.
    suspendCancellableCoroutine { cont ->
        cm.removeAllCookies { cont.resume(Unit) }
    }
    cm.flush()
    // Clear web storage, the HTTP cache and history.
    WebStorage.getInstance().deleteAllData()
    activity.webView.clearCache(true)
    activity.webView.clearHistory()
    // So the first navigation after logout drops the earlier back stack.
    activity.clearHistoryPending = true
    ServerSync.fcmRegistered = false
    // Loaded after clearHistoryPending is set, so this page's onPageFinished clears the back stack.
    activity.webView.loadUrl("https://keyward.example/app")
    Toast.makeText(activity, R.string.hint_logout, Toast.LENGTH_LONG).show()
    activity.launchPushRegistration(true)
}
