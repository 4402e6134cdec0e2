/*
 * Holds the push-token flag and a process-wide coroutine scope, and forwards a new token to
 * ServerSync for upload under the current session.
 */
package com.velrono.app

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

/**
 * FCM token state shared by the activity and PushService, which outlives it.
 */
object PushTokens {
    // Set while a token is being fetched from FirebaseMessaging; launchPushRegistration waits for it.
    @Volatile
    var requestPendingFlag = false

    // Not the activity's scope: an upload from PushService must not end with an activity.
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    suspend fun upload(token: String) {
        // The Boolean result is dropped; with no session the token is not sent.
        ServerSync.registerFcmToken(token)
    }
}
