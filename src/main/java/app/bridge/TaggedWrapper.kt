/*
 * Wraps one role-specific object in a single class whose integer type and value field decide the
 * behaviour. The constructor sets both, and most interface methods cast value to what their role
 * needs, so calling a method for another role fails the cast. Roles include a WebView message
 * listener, a latch released by task completion, a remote call that writes a parcel to a service,
 * menu callbacks, a ContentInfo builder and a preferences holder. The listener role parses string
 * messages as JSON, rejects subframes and disallowed origins with an error reply, and hands the
 * rest to AsyncBridge.
 */
package app.bridge

import android.app.Activity
import android.app.PendingIntent
import android.content.ClipData
import android.content.Context
import android.content.IntentSender
import android.net.Uri
import android.os.Bundle
import android.os.Parcel
import android.util.Log
import android.view.ContentInfo
import android.view.MenuItem
import android.view.inputmethod.InputContentInfo
import android.webkit.WebView
import android.widget.TextView

import androidx.appcompat.app.AppCompatDelegate
import androidx.appcompat.view.menu.MenuBuilder
import androidx.appcompat.view.menu.MenuPresenter
import androidx.appcompat.view.menu.SubMenuBuilder
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.core.view.ContentInfoCompat
import androidx.webkit.JavaScriptReplyProxy
import androidx.webkit.WebMessageCompat
import androidx.webkit.WebMessagePortCompat
import androidx.webkit.internal.JavaScriptReplyProxyImpl
import androidx.webkit.internal.WebMessagePortImpl
import androidx.webkit.internal.WebViewFeatureInternal

import com.velrono.app.AppConfig
import com.velrono.app.AsyncBridge
import com.velrono.app.MessageListener
import com.google.android.gms.auth.api.identity.GetSignInIntentRequest
import com.google.android.gms.auth.api.identity.SavePasswordRequest
import com.google.android.gms.common.api.Api
import com.google.android.gms.common.api.internal.RemoteCall
import com.google.android.gms.common.internal.Preconditions
import com.google.android.gms.common.internal.TelemetryData
import com.google.android.gms.fido.fido2.Fido2PendingIntent
import com.google.android.gms.tasks.OnCanceledListener
import com.google.android.gms.tasks.OnFailureListener
import com.google.android.gms.tasks.OnSuccessListener
import com.google.android.gms.tasks.TaskCompletionSource
import com.google.firebase.inject.Provider

import java.io.File
import java.io.IOException
import java.lang.reflect.InvocationHandler
import java.util.concurrent.CountDownLatch

import org.chromium.support_lib_boundary.JsReplyProxyBoundaryInterface
import org.chromium.support_lib_boundary.WebMessageBoundaryInterface
import org.chromium.support_lib_boundary.WebMessageListenerBoundaryInterface
import org.chromium.support_lib_boundary.WebMessagePayloadBoundaryInterface
import org.chromium.support_lib_boundary.WebMessagePayloadBoundaryInterface.WebMessagePayloadType
import org.chromium.support_lib_boundary.util.BoundaryInterfaceReflectionUtil.castToSuppLibClass
import org.json.JSONObject

import stubs.bridge.AppCompatDelegateInternals
import stubs.bridge.ContentInfoBuilderCompat
import stubs.bridge.CredentialSavingServiceClient
import stubs.bridge.CredentialSavingServiceProxy
import stubs.bridge.EmojiTextViewHelperInternal
import stubs.bridge.FragmentHost
import stubs.bridge.MenuPresenterInternals
import stubs.bridge.ParcelWriter
import stubs.bridge.ResultCallbackBinder
import stubs.bridge.ServiceClient
import stubs.bridge.ServiceProxy
import stubs.bridge.SignInServiceClient
import stubs.bridge.SignInServiceProxy
import stubs.bridge.TelemetryServiceClient
import stubs.bridge.TelemetryServiceProxy
import stubs.bridge.menuHostHelper
import stubs.bridge.menuView

/**
 * Every interface is implemented by every instance, so an instance can be registered anywhere, but
 * only methods matching the constructor's type and value work.
 */
class TaggedWrapper : RemoteCall<Any, Any>, Fido2PendingIntent, OnSuccessListener<Any?>, OnFailureListener, OnCanceledListener, WebMessageListenerBoundaryInterface, MenuBuilder.Callback,
    Provider<Any?>, MenuPresenter.Callback, ContentInfoBuilderCompat {
    // Selects which of the wrapped behaviours this instance provides
    @JvmField
    val type: Int

    /**
     * Holds the object the current role acts on; it stays null for the type 7 constructor and can
     * be replaced because it is a var.
     */
    @JvmField
    var value: Any? = null

    /**
     * Stores only apiOptions as value; the caller picks the type.
     */
    constructor(api: Api<*>, apiOptions: Api.ApiOptions, type: Int) {
        this.type = type
        value = apiOptions
    }

    constructor(value: Any?, type: Int) {
        this.type = type
        this.value = value
    }

    /**
     * Every type except 7 gets a fresh latch with count 1 for the task listener methods; type 7
     * leaves value null.
     */
    constructor(type: Int) {
        this.type = type
        when (type) {
            7 -> {}
            else -> value = CountDownLatch(1)
        }
    }

    constructor(context: Context) {
        type = 10
        val sharedPreferences = context.getSharedPreferences("com.google.android.gms.appid", Context.MODE_PRIVATE)
        value = sharedPreferences
        // Files in the no-backup directory are excluded from Android backup, so after a restore
        // the marker is missing while restored preferences may be present.
        val noBackupDir = ContextCompat.getNoBackupFilesDir(context)
        val markerFile = File(noBackupDir, "com.google.android.gms.appid-no-backup")
        // Once the marker exists the restore check is skipped, so the clear runs at most once per
        // marker file.
        if (!markerFile.exists()) {
            try {
                if (markerFile.createNewFile()) {
                    // A fresh marker with existing preferences means the data came from a restore
                    val empty = synchronized(this) {
                        sharedPreferences.all.isEmpty()
                    }
                    if (!empty) {
                        Log.i("FirebaseMessaging", "App restored, clearing state")
                        synchronized(this) {
                            // commit writes synchronously, so the cleared state is on disk before
                            // the constructor returns.
                            sharedPreferences.edit().clear().commit()
                        }
                    }
                }
            } catch (ex: IOException) {
                // A failure to create the marker is only logged at debug level and the preferences
                // are left untouched.
                if (Log.isLoggable("FirebaseMessaging", Log.DEBUG)) {
                    Log.d("FirebaseMessaging", "Error creating file in no backup dir: " + ex.message)
                }
            }
        }
    }

    constructor(view: TextView) {
        type = 5
        Preconditions.checkNotNull(view, "textView cannot be null")
        value = EmojiTextViewHelperInternal(view)
    }

    constructor(contentInfo: Any?) {
        type = 0
        // Any other type, or null, fails this cast when the constructor runs.
        value = contentInfo as InputContentInfo
    }

    constructor(data: ClipData, source: Int) {
        type = 17
        // The builder is held in value so setFlags, setLinkUri and setExtras mutate it before
        // build produces the result.
        value = ContentInfo.Builder(data, source)
    }

    fun requestPermission() { (value as InputContentInfo).requestPermission() }
    override fun setFlags(flags: Int) { (value as ContentInfo.Builder).setFlags(flags) }
    override fun setLinkUri(uri: Uri) { (value as ContentInfo.Builder).setLinkUri(uri) }
    override fun setExtras(bundle: Bundle) { (value as ContentInfo.Builder).setExtras(bundle) }
    fun notifyFragmentHost() { (value as FragmentHost).manager.O() }
    /**
     * Returning false leaves item selection unhandled here.
     */
    override fun onMenuItemSelected(menu: MenuBuilder, item: MenuItem): Boolean = false
    override fun onMenuModeChange(menu: MenuBuilder) {
        val toolbar = value as Toolbar

        // The menu is prepared only while the overflow menu is hidden.
        if (!toolbar.menuView.isOverflowMenuShowing) {
            toolbar.menuHostHelper.onPrepareMenu(menu)
        }
    }
    /**
     * Type 11 hands the close to the delegate; other types treat value as a presenter.
     */
    override fun onCloseMenu(menu: MenuBuilder, allMenusAreClosing: Boolean) {
        when (this.type) {
            11 -> { (value as AppCompatDelegateInternals).checkCloseActionMenu(menu) }
            else -> {
                // Closing a submenu closes its root menu first, then the presenter's callback, if
                // any, is told.
                if (menu is SubMenuBuilder) {
                    menu.rootMenu.close(false)
                }
                val callback = (value as MenuPresenterInternals).callback
                if (callback != null) {
                    callback.onCloseMenu(menu, allMenusAreClosing)
                }
            }
        }
    }
    override fun onOpenSubMenu(subMenu: MenuBuilder): Boolean {
        when (this.type) {
            11 -> {
                (value as AppCompatDelegateInternals).window.callback?.onMenuOpened(AppCompatDelegate.FEATURE_SUPPORT_ACTION_BAR, subMenu)
                return true
            }
            else -> {
                val presenter = value as MenuPresenterInternals
                var opened = false
                // Returns false for the presenter's menu, so it is not reported as opened to the
                // callback.
                if (subMenu != presenter.menu) {
                    val callback = presenter.callback
                    if (callback != null) {
                        opened = callback.onOpenSubMenu(subMenu)
                    }
                }
                return opened
            }
        }
    }
    /**
     * These names are the features this listener reports to the WebView boundary layer.
     */
    override fun getSupportedFeatures(): Array<String> = arrayOf("WEB_MESSAGE_LISTENER", "WEB_MESSAGE_ARRAY_BUFFER")
    override fun onPostMessage(sourceWebView: WebView, message: InvocationHandler, sourceOrigin: Uri, isMainFrame: Boolean, replyProxy: InvocationHandler) {
        // The message arrives as a boundary handler and must be cast to the boundary interface
        // before its ports and payload can be read.
        val boundaryMessage = castToSuppLibClass(WebMessageBoundaryInterface::class.java, message) as WebMessageBoundaryInterface
        val ports = boundaryMessage.ports
        val portList = arrayOfNulls<WebMessagePortCompat>(ports.size)
        for (i in ports.indices) {
            portList[i] = WebMessagePortImpl(ports[i])
        }
        val message: WebMessageCompat? = when {
            // With array-buffer support the payload is read by its declared type, and an unknown
            // type yields null so the message is dropped below; otherwise the plain data string is
            // used.
            WebViewFeatureInternal.WEB_MESSAGE_ARRAY_BUFFER.isSupportedByWebView() -> {
                val webMessagePayload = castToSuppLibClass(WebMessagePayloadBoundaryInterface::class.java, boundaryMessage.messagePayload) as WebMessagePayloadBoundaryInterface
                when (webMessagePayload.type) {
                    WebMessagePayloadType.TYPE_STRING -> WebMessageCompat(webMessagePayload.asString)
                    WebMessagePayloadType.TYPE_ARRAY_BUFFER -> WebMessageCompat(webMessagePayload.asArrayBuffer)
                    else -> null
                }
            }
            else -> WebMessageCompat(boundaryMessage.data)
        }
        if (message != null) {
            val jsReplyProxyBoundaryInterface = castToSuppLibClass(JsReplyProxyBoundaryInterface::class.java, replyProxy) as JsReplyProxyBoundaryInterface
            // The reply peer is taken from the boundary proxy or created once, and replies go back
            // through it.
            val peer = jsReplyProxyBoundaryInterface.getOrCreatePeer { JavaScriptReplyProxyImpl(jsReplyProxyBoundaryInterface) } as JavaScriptReplyProxy
            val activity = (value as MessageListener).activity
            val dataType = message.type
            // Only string messages pass; any other data type ends in an IllegalStateException.
            if (dataType != WebMessageCompat.TYPE_STRING) {
                throw IllegalStateException("Wrong data accessor type detected. " + (if (dataType != WebMessageCompat.TYPE_STRING) (if (dataType != WebMessageCompat.TYPE_ARRAY_BUFFER) "Unknown" else "ArrayBuffer") else "String") + " expected, but got " + "String")
            }
            // Null data or text that is not JSON is dropped without a reply, since there is no id
            // to answer.
            val data = message.data ?: return
            val json = runCatching { JSONObject(data) }.getOrNull() ?: return
            // opt returns null when the JSON has no id, and error replies then carry that null.
            val id = json.opt("id")
            // Subframe messages are rejected before the origin check, so an iframe on an allowed
            // origin is still refused.
            if (!isMainFrame) { activity.replyError(id, peer, "SecurityError", "origin not allowed"); return }
            // The origin is normalised by AppConfig.originOf before lookup; both checks run before
            // any message reaches AsyncBridge.
            if (AppConfig.originOf(sourceOrigin.toString()) !in AppConfig.allowedOrigins) { activity.replyError(id, peer, "SecurityError", "origin not allowed"); return }
            AsyncBridge.onMessage(activity, message, peer)
        }
    }
    /**
     * Success, failure and cancel all release the same latch; with a count of 1 the first call
     * frees waiters and later calls have no effect.
     */
    override fun onCanceled() = (value as CountDownLatch).countDown()
    override fun onFailure(e: Exception) = (value as CountDownLatch).countDown()
    override fun onSuccess(result: Any?) = (value as CountDownLatch).countDown()
    override fun build(): ContentInfoCompat = ContentInfoCompat.toContentInfoCompat((value as ContentInfo.Builder).build())
    /**
     * Returns value as stored, without a cast.
     */
    override fun get(): Any? = value
    /**
     * True when value holds a PendingIntent; a non-null value of another type fails the cast.
     */
    override fun hasPendingIntent() = value as PendingIntent? != null
    @Throws(IntentSender.SendIntentException::class)
    override fun launchPendingIntent(activity: Activity, requestCode: Int) {
        // Without a PendingIntent it throws before anything is launched.
        val pendingIntent = (value as PendingIntent?) ?: throw IllegalStateException("No PendingIntent available")
        // No fill-in intent and zero flags are passed; the result returns to the activity under
        // requestCode.
        activity.startIntentSenderForResult(pendingIntent.intentSender, requestCode, null, 0, 0, 0)
    }
    /**
     * Types 1 and 2 send a request with a callback binder that completes the task later; any other
     * type sends telemetry one-way.
     */
    override fun accept(client: Any, taskCompletionSource: Any) {
        when (this.type) {
            1 -> {
                val savingClient: ServiceClient = client as CredentialSavingServiceClient
                val callback = taskCompletionSource as TaskCompletionSource<Any?>
                val futureCallback = ResultCallbackBinder(1, callback)
                val service: ServiceProxy = savingClient.getService() as CredentialSavingServiceProxy
                val request = value as SavePasswordRequest
                // A null request throws here, before a parcel is obtained.
                Preconditions.checkNotNull(request)
                val parcel = service.obtainRequest()
                // The callback binder is written ahead of the request so the service can report
                // into the TaskCompletionSource.
                parcel.writeStrongBinder(futureCallback)
                ParcelWriter.writeOptional(parcel, request)
                service.transact(parcel, 2)
            }
            2 -> {
                val signInClient: ServiceClient = client as SignInServiceClient
                val callback = taskCompletionSource as TaskCompletionSource<Any?>
                val futureCallback = ResultCallbackBinder(3, callback)
                val service: ServiceProxy = signInClient.getService() as SignInServiceProxy
                val request = value as GetSignInIntentRequest
                Preconditions.checkNotNull(request)
                val parcel = service.obtainRequest()
                parcel.writeStrongBinder(futureCallback)
                ParcelWriter.writeOptional(parcel, request)
                service.transact(parcel, 3)
            }
            else -> {
                val callback = taskCompletionSource as TaskCompletionSource<Any?>
                val service: ServiceProxy = (client as TelemetryServiceClient).getService() as TelemetryServiceProxy
                // This branch obtains a raw parcel and writes the interface token itself instead
                // of using obtainRequest.
                val parcel = Parcel.obtain()
                parcel.writeInterfaceToken(service.descriptor)
                ParcelWriter.writeOptional(parcel, value as TelemetryData)
                service.transactOneway(parcel)
                // The task succeeds with null as soon as the one-way send returns, without waiting
                // for any reply.
                callback.setResult(null)
            }
        }
    }
    override fun toString(): String {
        return when (type) {
            // Type 3 wraps its string value in angle brackets, so a value of abc prints as <abc>;
            // other types use the default text.
            3 -> "<" + (value as String) + ">"
            else -> super.toString()
        }
    }
}
