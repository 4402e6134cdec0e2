/*
 * Polls the cookie store for the site's session after sign-in. Once a session exists, it registers
 * this device's push token with the server and tells the user when that succeeds.
 */
package com.velrono.app

import android.webkit.CookieManager
import android.widget.Toast

import kotlinx.coroutines.delay

// Waits up to 90 seconds for a session cookie, then registers for push.
suspend fun registerPushWhenSignedIn(activity: MainActivity) {
    val cm = CookieManager.getInstance()
    val deadline = System.currentTimeMillis() + 90_000
    // One check every 5 s gives about 18 checks before the deadline; the flush runs before each
    // check.
    while (System.currentTimeMillis() < deadline) {
        cm.flush()
        // Breaks as soon as a session exists, so a user who is already signed in registers without
        // waiting 5 s.
        if (ServerSync.getSessionCookie().isNotEmpty()) break
        // No session yet; wait and poll again until the deadline.
        delay(5000)
    }
    val cookie = ServerSync.getSessionCookie()
    // Gives up without a message when no session appears in time.
    if (cookie.isEmpty()) return
    // A null token makes ServerSync fetch FirebaseMessaging's own token.
    val registered = ServerSync.registerFcmToken(null)
    if (registered) {
        Toast.makeText(activity, "Notifications are on", Toast.LENGTH_SHORT).show()
    }
}
