/*
 * Talks to the site's server using the session held in the WebView's cookie store.
 * getSessionCookie reads that session, postJson sends a JSON POST that carries it in a header, and
 * registerFcmToken combines the two to register a push token, recording success in fcmRegistered.
 * Without a session nothing is sent and false is returned.
 */
package com.velrono.app

import android.util.Log
import android.webkit.CookieManager
import com.google.firebase.messaging.FirebaseMessaging
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.tasks.await
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL

private const val TAG = "KeywardApp"

/**
 * The site's server: the session that the page's cookie holds, and the push endpoints.
 */
object ServerSync {
    // The server's base URL; a run or test points it at its own server with -Dvelrono.baseUrl.
    var baseUrl: String = System.getProperty("velrono.baseUrl") ?: "https://keyward.example"

    @Volatile
    var fcmRegistered = false

    // The site's session cookie, or "" when the page has not signed in.
    fun getSessionCookie(): String {
        // Only the first allowed origin's cookies are read; getCookie returns null when there are
        // none.
        val cookies = CookieManager.getInstance().getCookie(AppConfig.allowedOrigins.first()) ?: return ""
        // A header such as "a=1; session=xyz" splits into "a=1" and "session=xyz", giving xyz.
        // substringAfter keeps everything after the first '=', so a value that contains '=' is
        // kept whole.
        return cookies.split(";").map { it.trim() }
            .firstOrNull { it.startsWith("$SESSION_COOKIE=") }?.substringAfter("=") ?: ""
    }

    /**
     * POSTs the body to the server with the session header; true when the server accepts it (2xx).
     * A network failure counts as refused.
     */
    suspend fun postJson(path: String, session: String, body: JSONObject = JSONObject()): Boolean =
        withContext(Dispatchers.IO) {
            runCatching {
                val conn = URL(baseUrl.trimEnd('/') + path).openConnection() as HttpURLConnection
                try {
                    conn.requestMethod = "POST"
                    conn.doOutput = true
                    conn.setRequestProperty("Content-Type", "application/json")
                    conn.setRequestProperty("x-velrono-session", session)
                    // The body is written as UTF-8 bytes, toByteArray's default, to match the JSON
                    // content type.
                    conn.outputStream.use { it.write(body.toString().toByteArray()) }
                    // Reading responseCode sends the request and waits for the status; only 200 to
                    // 299 count as accepted.
                    conn.responseCode in 200..299
                } finally {
                    conn.disconnect()
                }
            }.onFailure { Log.w(TAG, "POST $path failed: ${it.message}") }.getOrDefault(false)
        }

    /**
     * Registers this device's FCM token (FirebaseMessaging's own when null) with the signed-in
     * session. Sets fcmRegistered when the server accepts it.
     */
    suspend fun registerFcmToken(token: String?): Boolean {
        val session = getSessionCookie()
        if (session.isEmpty()) return false
        val fcmToken = token ?: try {
            // The flag is raised only around the token fetch, and the finally clears it even when
            // the fetch fails or the coroutine is cancelled.
            PushTokens.requestPendingFlag = true
            FirebaseMessaging.getInstance().token.await()
        } catch (e: Exception) {
            Log.w(TAG, "FCM token unavailable: ${e.message}")
            return false
        } finally {
            PushTokens.requestPendingFlag = false
        }
        val accepted = postJson("/api/push/register", session, JSONObject().put("token", fcmToken))
        if (accepted) fcmRegistered = true
        return accepted
    }

    private const val SESSION_COOKIE = "session"
}
