/*
 * Tests push under Robolectric, with the server played by MockWebServer. It covers the page-facing
 * PushBridge methods and their refusals when push is not configured or the page is off the allowed
 * origin. It also covers enabling push with a session, uploading a new token from PushService, and
 * turning incoming push data into notifications whose taps open the app. tearDown deletes Firebase
 * apps and clears fcmRegistered, so each test starts unconfigured.
 */
package com.velrono.app

import android.Manifest
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Looper
import android.provider.Settings
import com.google.firebase.messaging.RemoteMessage
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class PushTest {
    private lateinit var server: MockWebServer

    @Before
    fun setUp() { server = localServer() }

    @After
    fun tearDown() { server.shutdown(); resetPush() }

    /**
     * Runs posted main-thread work, such as starting an activity, before the result is checked.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    @Test
    fun appShellMethods() {
        configurePush()
        val activity = launch()
        activity.pageLoaded(START)
        val shell = PushBridge(activity)
        assertEquals("2.2.5", shell.version())
        // Configured push alone does not count as enabled; pushEnabled turns true once
        // fcmRegistered is set.
        assertFalse(shell.pushEnabled())
        ServerSync.fcmRegistered = true
        assertTrue(shell.pushEnabled())
        // With push configured and the page on the allowed origin, enablePush returns true.
        assertTrue(shell.enablePush())
        shell.openSettings(); idle()
        val settings = shadowOf(activity).nextStartedActivity
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.action)
        // The settings screen is opened for this app's own package.
        assertEquals("package:com.velrono.app", settings.dataString)
        // An external link on the allowed origin is handed to a VIEW intent.
        assertTrue(shell.openExternal("https://keyward.example/help")); idle()
        val external = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, external.action)
        assertEquals("https://keyward.example/help", external.dataString)
    }

    @Test
    fun appShellRefusals() {
        val activity = launch()
        activity.pageLoaded(START)
        val shell = PushBridge(activity)
        // Before configurePush every call is refused, even on the allowed page.
        assertFalse(shell.enablePush())
        assertFalse(shell.pushEnabled())
        assertFalse(shell.openExternal("https://elsewhere.example/"))
        configurePush()
        // Push is now configured but the page is off the allowed origin, so the same calls are
        // refused.
        activity.pageLoaded("https://elsewhere.example/")
        assertFalse(shell.enablePush())
        assertFalse(shell.openExternal("https://keyward.example/help"))
        shell.openSettings()
        shell.setPullToRefresh(false); idle()
        // setPullToRefresh(false) from this page leaves pull-to-refresh on, and openSettings
        // started nothing.
        assertTrue(activity.pullToRefreshEnabled)
        assertNull(shadowOf(activity).nextStartedActivity)
    }

    @Test
    fun enablePushWithSessionStartsRegistration() {
        val activity = launch()
        activity.pageLoaded(START)
        configurePush()
        signIn()
        assertTrue(PushBridge(activity).enablePush())
        idle()
        // Enabling push asks for the notification permission first.
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadowOf(activity).lastRequestedPermission.requestedPermissions.single())
        // Registration reaches FirebaseMessaging for the token, which needs Play services.
        waitFor { ShadowLog.getLogsForTag("KeywardApp").any { it.msg.startsWith("FCM token unavailable") } }
    }

    @Test
    fun newTokenIsUploadedWithTheSession() {
        signIn("abc")
        server.enqueue(MockResponse().setResponseCode(200))
        // onNewToken uploads through PushTokens' own scope, so the request arrives with no
        // activity running.
        Robolectric.buildService(PushService::class.java).create().get().onNewToken("token-1")
        val request = server.takeRequest(5, TimeUnit.SECONDS)!!
        assertEquals("/api/push/register", request.path)
        assertEquals("abc", request.getHeader("x-velrono-session"))
        assertEquals("token-1", JSONObject(request.body.readUtf8()).getString("token"))
        // fcmRegistered is set after the response, on another thread, so the test polls for it.
        waitFor { ServerSync.fcmRegistered }
    }

    @Test
    fun pushMessagesPostNotificationsThatOpenTheApp() {
        val service = Robolectric.buildService(PushService::class.java).create().get()
        val notifications = shadowOf(service.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
        val push = { data: Map<String, String> -> service.onMessageReceived(RemoteMessage(Bundle().apply { data.forEach(::putString) })) }
        push(mapOf("txn_id" to "t&1", "type" to "stepup"))
        // The same transaction pushed twice leaves a single notification.
        push(mapOf("txn_id" to "t&1", "type" to "stepup"))
        assertEquals(1, notifications.allNotifications.size)
        val approval = notifications.allNotifications.single()
        assertEquals("Agent action needs approval", approval.extras.getString("android.title"))
        // The txn id is percent-encoded into the start page's query, so & becomes %26.
        assertEquals("$START?txn=t%261", shadowOf(approval.contentIntent).savedIntent.dataString)
        push(mapOf("title" to "Hello"))
        // A push without txn_id is posted with notification id 1.
        val generic = notifications.getNotification(1)
        assertEquals("Hello", generic.extras.getString("android.title"))
        // With only a title, the text falls back to a fixed default and the tap opens the plain
        // start page.
        assertEquals("A new request is waiting", generic.extras.getString("android.text"))
        assertEquals(START, shadowOf(generic.contentIntent).savedIntent.dataString)
    }
}
