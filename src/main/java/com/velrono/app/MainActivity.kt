/*
 * Hosts the web app in one WebView and wires native services around it. onCreate layers offline
 * and lock screens over a pull-to-refresh WebView, registers the JavaScript bridges and loads an
 * accepted deep link or the default page. originAllowed, set through updateOriginAllowed, gates
 * the synchronous passkey bridge, and downloads check their own URL against the same origin list.
 * onStop records the time, and onStart asks the lock controller whether to cover the page and
 * prompt. Push registration runs as one job in the activity scope, which onDestroy cancels before
 * destroying the WebView.
 */
package com.velrono.app

import android.Manifest
import android.app.DownloadManager
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.ColorStateList
import android.graphics.Typeface
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.SystemClock
import android.provider.Settings
import android.util.Log
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.JavascriptInterface
import android.webkit.URLUtil
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.splashscreen.SplashScreen.Companion.installSplashScreen
import androidx.credentials.CredentialManager
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import androidx.webkit.JavaScriptReplyProxy
import androidx.webkit.WebViewCompat
import androidx.webkit.WebViewFeature
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import java.util.concurrent.atomic.AtomicBoolean

private const val TAG = "KeywardApp"

/**
 * App shell: the site rendered in a WebView, with a native passkey bridge
 * (`NativeBridgeMsg` and the synchronous `NativeBridge`) and an app lock.
 */
class MainActivity : AppCompatActivity() {

    lateinit var webView: WebView

    lateinit var swipe: SwipeRefreshLayout

    lateinit var offlineView: LinearLayout
    /**
     * Added last to the container, so when visible it covers both the WebView and the offline
     * screen.
     */
    private lateinit var lockView: LinearLayout
    /**
     * Built in onCreate with a callback that hides lockView.
     */
    private lateinit var lock: AppLockController

    val credentialManager by lazy { CredentialManager.create(this) }

    @Volatile
    var pullToRefreshEnabled = true

    val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    // At most one job in flight; a user-initiated launch cancels and restarts it.
    private var pushRegistrationJob: Job? = null

    // Whether the page currently loaded is on one of the allowed origins.
    @Volatile
    var originAllowed = false

    var mainFrameError = false

    // Set while a passkey request through the legacy bridge is running.
    private val requestInFlight = AtomicBoolean(false)

    // Set while a passkey request through the async bridge is running.
    val requestPending = AtomicBoolean(false)

    val viewModel = CredentialViewModel(this)

    var clearHistoryPending = false

    override fun onCreate(savedInstanceState: Bundle?) {
        // Must precede super.onCreate().
        installSplashScreen()
        super.onCreate(savedInstanceState)
        // lockView is assigned further down, so this lambda works only if the controller invokes
        // it after onCreate has set lockView.
        lock = AppLockController(this) {
            lockView.visibility = View.GONE
        }
        val container = FrameLayout(this).apply {
            setBackgroundColor(getColor(R.color.aya_navy))
        }
        webView = WebView(this).apply {
            setBackgroundColor(getColor(R.color.aya_navy))
            // JavaScript and DOM storage are on; file, content and file-URL access, script-opened
            // and multiple windows, geolocation and HTTP content inside HTTPS pages are all off.
            settings.apply {
                javaScriptEnabled = true
                domStorageEnabled = true
                cacheMode = WebSettings.LOAD_DEFAULT
                allowFileAccess = false
                allowContentAccess = false
                allowFileAccessFromFileURLs = false
                allowUniversalAccessFromFileURLs = false
                javaScriptCanOpenWindowsAutomatically = false
                setSupportMultipleWindows(false)
                setGeolocationEnabled(false)
                mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
                userAgentString = "$userAgentString KeywardAndroid/2.2.5"
            }
            webViewClient = AppWebViewClient(this@MainActivity)
            webChromeClient = WebChromeClient()
            // Any page can start a download here, but download() enqueues it only when its URL's
            // origin is allowed.
            setDownloadListener { url, userAgent, contentDisposition, mimetype, _ ->
                download(url, userAgent, contentDisposition, mimetype)
            }
        }
        swipe = SwipeRefreshLayout(this).apply {
            setColorSchemeColors(getColor(R.color.aya_signal))
            setProgressBackgroundColorSchemeColor(getColor(R.color.aya_navy_up))
            addView(webView, FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
            // Pull-to-refresh triggers only when the page is scrolled to the top and has not
            // switched it off; otherwise the gesture scrolls the page.
            setOnChildScrollUpCallback { _, _ -> webView.scrollY > 0 || !pullToRefreshEnabled }
            setOnRefreshListener(PullToRefreshListener(this@MainActivity))
        }
        // Both status screens start hidden; offline retry calls recreate(), which rebuilds the
        // activity and loads the page from scratch.
        offlineView = createStatusView(R.string.status_offline_title, R.string.status_offline_message,
            R.string.offline_retry
        ) { recreate() }.apply { visibility = View.GONE }
        lockView = createStatusView(R.string.status_lock_title, null,
            R.string.unlock
        ) { showLockPrompt() }.apply { visibility = View.GONE }
        val matchAll = FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        // Later children draw on top: the lock screen covers the offline screen, which covers the
        // WebView.
        container.addView(swipe, matchAll)
        container.addView(offlineView, matchAll)
        container.addView(lockView, matchAll)
        setContentView(container)

        // Async passkey bridge, reachable only from the allowed origins.
        if (WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER)) {
            // WebView itself exposes NativeBridgeMsg only to frames whose origin is in
            // allowedOrigins, separately from originAllowed.
            WebViewCompat.addWebMessageListener(
                webView, "NativeBridgeMsg", AppConfig.allowedOrigins
            ) { _, message, _, _, replyProxy ->
                AsyncBridge.onMessage(this, message, replyProxy)
            }
        } else Log.w(TAG, "WEB_MESSAGE_LISTENER unsupported — async bridge unavailable")
        // addJavascriptInterface exposes these objects to every page the WebView loads, whatever
        // its origin, so LegacyBridge checks originAllowed on each call.
        webView.addJavascriptInterface(LegacyBridge(), "NativeBridge")
        webView.addJavascriptInterface(PushBridge(this), "AppShell")
        ActivitySetup.install(this, WebBackCallback(this))
        askNotificationPermission()
        // A missing intent, missing data or a link AppConfig rejects all fall through to the
        // default start page.
        val start = intent?.data
            .takeIf { it != null && AppConfig.isAllowedDeepLink(it) }?.toString() ?: "https://keyward.example/app"
        Log.i(TAG, "loading $start")
        webView.loadUrl(start)
        launchPushRegistration(userInitiated = false)
    }

    /**
     * The scope is cancelled and originAllowed cleared before the WebView is destroyed, so a late
     * legacy bridge call fails the origin check rather than running.
     */
    override fun onDestroy() {
        scope.cancel()
        originAllowed = false
        webView.destroy()
        super.onDestroy()
    }

    /**
     * setIntent makes getIntent return this intent from now on. Without data the current page
     * stays; a rejected link still navigates, but to the default page.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        val data = intent.data ?: return
        val url = data.takeIf { AppConfig.isAllowedDeepLink(it) }?.toString()
        Log.i(TAG, "deeplink " + if (url != null) "accepted" else "rejected")
        webView.loadUrl(url ?: "https://keyward.example/app")
    }

    override fun onPause() {
        webView.onPause()
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        webView.onResume()
    }

    override fun onStart() {
        super.onStart()
        // Each isLockDue call asks the controller afresh: the first clears unlocked, and the
        // second shows the lock screen and the biometric prompt.
        if (lock.isLockDue()) { lock.unlocked = false }
        if (lock.isLockDue()) {
            lockView.visibility = View.VISIBLE
            showLockPrompt()
        }
    }

    override fun onStop() {
        // elapsedRealtime keeps counting through deep sleep and ignores wall-clock changes, so
        // changing the device time does not alter this stamp.
        lock.unlockTime = SystemClock.elapsedRealtime()
        super.onStop()
    }

    /**
     * Example: replyError(7, proxy, "NotAllowedError", "cancelled") posts
     * {"ok":false,"error":{"name":"NotAllowedError","message":"cancelled"},"id":7}.
     */
    fun replyError(id: Any?, replyProxy: JavaScriptReplyProxy, name: String, message: String) {
        val json = JSONObject().put("ok", false)
            .put("error", JSONObject().put("name", name).put("message", message))
        replyJson(id, replyProxy, json)
    }

    /**
     * Echoes id so the page can pair a reply with its request; a null id is left out. The passed
     * JSONObject is modified in place.
     */
    fun replyJson(id: Any?, replyProxy: JavaScriptReplyProxy, json: JSONObject) {
        if (id != null) json.put("id", id)
        // The page may already be gone; a failed reply is dropped.
        runCatching { replyProxy.postMessage(json.toString()) }
    }

    /**
     * A null url falls back to webView.url, read on the calling thread; an unparsable URL or an
     * unlisted origin sets false.
     */
    fun updateOriginAllowed(url: String?) {
        val origin = AppConfig.originOf(url ?: webView.url)
        originAllowed = if (origin != null) AppConfig.allowedOrigins.contains(origin) else false
    }

    /**
     * Converts dp to whole pixels by truncation: 32 dp at density 2.625 is exactly 84 px, while 3
     * dp gives 7.875, stored as 7.
     */
    private fun dp(value: Int): Int =
        TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value.toFloat(), resources.displayMetrics).toInt()

    /**
     * Full-screen centred column: logo, bold title, an optional message (left out when messageRes
     * is null, as for the lock screen) and one button running onClick. isClickable consumes
     * touches.
     */
    private fun createStatusView(
        titleRes: Int,
        messageRes: Int?,
        buttonRes: Int,
        onClick: () -> Unit,
    ): LinearLayout = LinearLayout(this).apply {
        orientation = LinearLayout.VERTICAL
        gravity = Gravity.CENTER
        setBackgroundColor(getColor(R.color.aya_navy))
        setPadding(dp(32), dp(32), dp(32), dp(32))
        isClickable = true
        addView(ImageView(context).apply {
            setImageResource(R.drawable.aya_logo)
        }, LinearLayout.LayoutParams(dp(96), dp(96)))
        addView(TextView(context).apply {
            setText(titleRes)
            setTextColor(getColor(R.color.aya_text))
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 20f)
            gravity = Gravity.CENTER
            setTypeface(typeface, Typeface.BOLD)
            setPadding(0, dp(12), 0, dp(8))
        })
        if (messageRes != null) {
            addView(TextView(context).apply {
                setText(messageRes)
                setTextColor(getColor(R.color.aya_text_muted))
                setTextSize(TypedValue.COMPLEX_UNIT_SP, 15f)
                gravity = Gravity.CENTER
                setPadding(0, 0, 0, dp(20))
            })
        }
        addView(Button(context).apply {
            setText(buttonRes)
            isAllCaps = false
            setTextColor(getColor(R.color.aya_on_signal))
            backgroundTintList = ColorStateList.valueOf(getColor(R.color.aya_signal))
            setOnClickListener { onClick() }
        })
    }

    private fun showLockPrompt() {
        lock.prompt(
            getString(R.string.lock_prompt_title),
            getString(R.string.lock_prompt_subtitle),
            BiometricLockCallback(lock)
        )
    }

    private fun askNotificationPermission() {
        // Asks only with push enabled, on Android 13 or later where POST_NOTIFICATIONS is a
        // runtime permission, and only while it is not granted; the answer is not awaited.
        if (AppConfig.isPushEnabled() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
        ) {
            requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), 100)
        }
    }

    // The page asked for push: the permission where needed, then registration starts over.
    fun requestNotificationPermission() {
        askNotificationPermission()
        // A user launch replaces any running registration job at once, before the permission
        // dialog has been answered.
        launchPushRegistration(userInitiated = true)
    }

    // The system's settings screen for this app.
    fun showAppSettings() {
        startActivity(Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", packageName, null)))
    }

    fun launchPushRegistration(userInitiated: Boolean) {
        // Nothing starts while push is off or PushTokens.requestPendingFlag is set. A finished or
        // absent job is always replaced, and a running one only for a user launch.
        if (AppConfig.isPushEnabled() && !PushTokens.requestPendingFlag) {
            val running = pushRegistrationJob
            if (running != null && running.isActive) {
                if (!userInitiated) return
                pushRegistrationJob?.cancel()
            }
            pushRegistrationJob = scope.launch { registerPushWhenSignedIn(this@MainActivity) }
        }
    }

    // Downloads only from the allowed origins, sending the page's cookies along.
    fun download(url: String, userAgent: String, contentDisposition: String?, mimeType: String?) {
        val origin = AppConfig.originOf(url)
        if (origin == null || !AppConfig.allowedOrigins.contains(origin)) return
        val fileName = URLUtil.guessFileName(url, contentDisposition, mimeType)
        val request = DownloadManager.Request(Uri.parse(url))
            .addRequestHeader("Cookie", CookieManager.getInstance().getCookie(url) ?: "")
            .addRequestHeader("User-Agent", userAgent)
            .setMimeType(mimeType)
            .setTitle(fileName)
            .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName)
        } else {
            request.setDestinationInExternalFilesDir(this, Environment.DIRECTORY_DOWNLOADS, fileName)
        }
        // An exception from enqueue becomes a long toast with its message; success shows the file
        // name briefly.
        runCatching {
            (getSystemService(DOWNLOAD_SERVICE) as DownloadManager).enqueue(request)
        }.onSuccess {
            Toast.makeText(this, fileName, Toast.LENGTH_SHORT).show()
        }.onFailure {
            Toast.makeText(this, it.message ?: "Download failed", Toast.LENGTH_LONG).show()
        }
    }

    inner class LegacyBridge {
        private fun dispatch(op: String, options: String?): String {
            // Checks run in order: origin, payload, then the single-flight flag. A second call is
            // refused, not queued, and finally clears the flag even when callApi throws.
            if (!originAllowed) return err("SecurityError", "origin not allowed")
            // Reject missing or oversized option payloads.
            if (options == null || options.length > 65536) return err("TypeError", "bad options")
            if (!requestInFlight.compareAndSet(false, true)) {
                return err("InvalidStateError", "a request is already pending")
            }
            return try {
                runBlocking { callApi(this@MainActivity, op, options) }
            } catch (e: Exception) {
                Log.w(TAG, "webauthn failed: ${e.message}")
                // Failures mapped by errorJson get the same err:true marker that err() sets, so
                // both failure paths share one shape.
                errorJson(e).put("err", true).toString()
            } finally {
                requestInFlight.set(false)
            }
        }

        /**
         * Error shape of this bridge, {"err":true,"name":...,"message":...}, unlike replyError's
         * {"ok":false,"error":{...}}.
         */
        private fun err(name: String, message: String): String =
            JSONObject().put("err", true).put("name", name).put("message", message).toString()

        @JavascriptInterface
        fun createCredential(options: String?): String = dispatch("create", options)

        @JavascriptInterface
        fun getCredential(options: String?): String = dispatch("get", options)
    }
}
