/*
 * Shared test helpers that stand in for what Robolectric cannot supply. launch and start build
 * MainActivity from a launcher or VIEW intent, pageLoaded plays the WebView's page events, and
 * waitFor pumps the main looper until background work posts back. installPasskeyProvider,
 * localServer, signIn and configurePush set up the passkey provider, the server, the session
 * cookie and Firebase. Helpers that change global state, such as ServerSync.baseUrl or
 * FirebaseApp, must be undone by the test, as resetPush does.
 */
package com.velrono.app

import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.content.pm.ServiceInfo
import android.net.Uri
import android.os.Bundle
import android.os.Looper
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.WebResourceRequest
import android.widget.LinearLayout
import androidx.webkit.JavaScriptReplyProxy
import com.google.firebase.FirebaseApp
import com.google.firebase.FirebaseOptions
import okhttp3.mockwebserver.MockWebServer
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadow.api.Shadow
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowContextImpl
import org.robolectric.shadows.ShadowPackageManager

/**
 * The start page; several tests compare loadedUrl with it.
 */
const val START = "https://keyward.example/app"

// Starts MainActivity as Android does: a launcher intent, or a VIEW intent for a deep link.
fun launch(url: String? = null): MainActivity = start(url).get()

fun start(url: String?): ActivityController<MainActivity> =
    Robolectric.buildActivity(MainActivity::class.java, intentFor(url)).setup()

fun intentFor(url: String?): Intent =
    (if (url == null) Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
    else Intent(Intent.ACTION_VIEW, Uri.parse(url))).setClass(RuntimeEnvironment.getApplication(), MainActivity::class.java)

/**
 * Null until the WebView has loaded a url.
 */
fun MainActivity.loadedUrl(): String? = shadowOf(webView).lastLoadedUrl

// Plays the WebView: a page on this url has started and finished.
fun MainActivity.pageLoaded(url: String) {
    // Both callbacks fire synchronously, in the order a real load would fire them.
    webView.webViewClient.onPageStarted(webView, url, null)
    webView.webViewClient.onPageFinished(webView, url)
}

// Runs the main looper until the condition holds (work on other threads posts back to it).
fun waitFor(timeoutMs: Long = 5000, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (!condition()) {
        // Throws IllegalStateException once the timeout passes while the condition is still false.
        check(System.currentTimeMillis() < end) { "timed out" }
        shadowOf(Looper.getMainLooper()).idle()
        // The short sleep lets threads outside the looper, such as IO coroutines or the mock
        // server, make progress.
        Thread.sleep(10)
    }
}

/**
 * The device's passkey provider: a device without the system "credential" service, whose
 * provider (stubs' DevicePasskeyProvider) is named by a service's meta-data, as on such a phone.
 */
fun installPasskeyProvider(activity: MainActivity) {
    val app = RuntimeEnvironment.getApplication()
    for (context in listOf<Context>(activity, app)) {
        var base: Context = context
        // Unwraps to the ContextImpl, whose shadow owns the system-service table.
        while (base is ContextWrapper) base = base.baseContext
        // Both the activity's and the application's base contexts lose the service, whichever one
        // the Credential Manager asks.
        Shadow.extract<ShadowContextImpl>(base).removeSystemService("credential")
    }
    val service = ServiceInfo().apply {
        packageName = app.packageName
        name = "stubs.credentials.PasskeyService"
        applicationInfo = app.applicationInfo
        metaData = Bundle().apply {
            putString("androidx.credentials.CREDENTIAL_PROVIDER_KEY", "stubs.credentials.DevicePasskeyProvider")
        }
    }
    // The package manager shadow now lists the service with that meta-data.
    Shadow.extract<ShadowPackageManager>(app.packageManager).addOrUpdateService(service)
}

// The page's end of a web-message channel: records what the app posts back.
class RecordingReplyProxy : JavaScriptReplyProxy() {
    val messages = mutableListOf<String>()
    override fun postMessage(message: String) { messages.add(message) }
    /**
     * Binary replies are kept as text decoded with the platform charset.
     */
    override fun postMessage(arrayBuffer: ByteArray) { messages.add(String(arrayBuffer)) }
}

// A request as the WebView hands it to its client.
class Request(url: String, private val mainFrame: Boolean = true) : WebResourceRequest {
    /**
     * Parsed once, so getUrl returns the same Uri each time.
     */
    private val uri = Uri.parse(url)
    override fun getUrl(): Uri = uri
    override fun isForMainFrame() = mainFrame
    override fun isRedirect() = false
    override fun hasGesture() = true
    override fun getMethod() = "GET"
    override fun getRequestHeaders(): Map<String, String> = emptyMap()
}

// The covers over the page: the offline view, then the lock view.
fun MainActivity.lockCover(): LinearLayout =
    (findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ViewGroup).getChildAt(2) as LinearLayout

// A cover's button (Retry, Unlock) is its last child.
fun LinearLayout.clickButton() {
    getChildAt(childCount - 1).performClick()
    // Idles the main looper so that work the click posts, such as a new prompt, has run by the
    // time this returns.
    shadowOf(Looper.getMainLooper()).idle()
}

// The site's server, played by a local MockWebServer that ServerSync's base URL points at.
fun localServer(): MockWebServer = MockWebServer().also {
    it.start()
    // Every ServerSync request now goes to this server. fcmRegistered is cleared so that a
    // previous test's result does not carry over.
    ServerSync.baseUrl = it.url("/").toString()
    ServerSync.fcmRegistered = false
}

/**
 * Sets only the session cookie, on the origin that getSessionCookie reads.
 */
fun signIn(session: String = "s3cret") = CookieManager.getInstance().setCookie("https://keyward.example", "session=$session")

// Push configured as a run would, with Firebase options of its own.
fun configurePush() {
    FirebaseApp.initializeApp(RuntimeEnvironment.getApplication(), FirebaseOptions.Builder()
        .setApplicationId("1:1000:android:0a0b").setProjectId("keyward-test").setApiKey("test-key").build())
}

fun resetPush() {
    // Deleting every app makes AppConfig.isPushEnabled false again for the next test.
    FirebaseApp.getApps(RuntimeEnvironment.getApplication()).forEach { it.delete() }
    ServerSync.fcmRegistered = false
}
