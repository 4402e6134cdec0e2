package app.bridge

import D0.i_2
import D0.m_2
import D0.q_2
import D0.s_2
import D0.t_2

import I.g_2

import O0.e
import O0.f_2
import O0.j_2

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

import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.p_2
import androidx.fragment.app.v_2

import com.velrono.app.AllowedOrigins
import com.velrono.app.MainActivity
import com.velrono.app.MessageListener
import com.google.android.gms.auth.api.identity.GetSignInIntentRequest
import com.google.android.gms.auth.api.identity.SavePasswordRequest
import com.google.android.gms.common.api.h_2
import com.google.android.gms.fido.fido2.Fido2PendingIntent

import d.A_2

import g.F
import g.n_2
import g.y_2

import h.k_2

import java.io.File
import java.io.IOException
import java.lang.reflect.InvocationHandler
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CountDownLatch

import kotlinx.coroutines.launch

import org.chromium.support_lib_boundary.JsReplyProxyBoundaryInterface
import org.chromium.support_lib_boundary.WebMessageBoundaryInterface
import org.chromium.support_lib_boundary.WebMessageListenerBoundaryInterface
import org.chromium.support_lib_boundary.WebMessagePayloadBoundaryInterface
import org.chromium.support_lib_boundary.WebMessagePortBoundaryInterface
import org.json.JSONObject

import s0.l_2

import t0.w_2

class TaggedWrapper : l_2, Fido2PendingIntent, f_2, e, O0.c_2, WebMessageListenerBoundaryInterface, y_2,
    o1.a_2, g.l_2, z.c_2 {
    // Selects which of the wrapped behaviours this instance provides
    @JvmField
    val type: Int

    @JvmField
    var value: Any? = null

    constructor(api: h_2, apiOptions: u0.a_2, type: Int) {
        this.type = type
        value = apiOptions
    }

    constructor(value: Any?, type: Int) {
        this.type = type
        this.value = value
    }

    constructor(type: Int) {
        this.type = type
        // Type 7 keeps no latch; every other type waits on a single countDown.
        when (type) {
            7 -> {}
            else -> value = CountDownLatch(1)
        }
    }

    constructor(context: Context) {
        type = 10
        val sharedPreferences = context.getSharedPreferences("com.google.android.gms.appid", 0)
        value = sharedPreferences
        val noBackupDir = o.a_2.c(context)
        val markerFile = File(noBackupDir, "com.google.android.gms.appid-no-backup")
        // The marker lives in the no-backup directory, so after a restore the preferences return
        // but the marker does not. Once the marker exists this check is skipped for good.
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
                            sharedPreferences.edit().clear().commit()
                        }
                    }
                }
            } catch (ex: IOException) {
                // Level 3 is DEBUG; without the marker, the restore check simply runs again next
                // time.
                if (Log.isLoggable("FirebaseMessaging", 3)) {
                    Log.d("FirebaseMessaging", "Error creating file in no backup dir: " + ex.message)
                }
            }
        }
    }

    constructor(view: TextView) {
        type = 5
        Q0.b.l(view, "textView cannot be null")
        value = g_2(view)
    }

    constructor(contentInfo: Any?) {
        type = 0
        // Any argument other than an InputContentInfo fails here with a ClassCastException.
        value = contentInfo as InputContentInfo
    }

    constructor(data: ClipData, source: Int) {
        type = 17
        value = androidx.credentials.provider.a_2.e(data, source)
    }

    fun requestPermission() { (value as InputContentInfo).requestPermission() }
    override fun j(n: Int) { androidx.credentials.provider.a_2.m(value as ContentInfo.Builder, n) }
    override fun g(uri: Uri) { androidx.credentials.provider.a_2.n(value as ContentInfo.Builder, uri) }
    override fun e(bundle: Bundle) { androidx.credentials.provider.a_2.o(value as ContentInfo.Builder, bundle) }
    fun notifyFragmentHost() { (value as p_2).e.O() }
    override fun m(p0: n_2, p1: MenuItem): Boolean = false
    override fun b(callback: n_2) {
        val mc = value as Toolbar

        val mn0 = mc.b_2.u
        if (mn0 == null || !mn0.j()) {
            for (v in mc.H.e_2 as CopyOnWriteArrayList<v_2>) v.a.t()
        }
    }
    override fun a(x: n_2, y1: Boolean) {
        when (this.type) {
            11 -> { (value as A_2).q(x) }
            else -> {
                if (x is F) {
                    x.z.k().c(false)
                }
                val fn = (value as k_2).f
                if (fn != null) {
                    fn.a(x, y1)
                }
            }
        }
    }
    override fun d(p0: n_2): Boolean {
        when (this.type) {
            11 -> {
                val fn = (value as A_2).m.callback
                fn?.onMenuOpened(108, p0)
                return true
            }
            else -> {
                val fn = value as k_2
                var opened = false
                // Returns false for the menu held in d, so it is not reported as opened to the
                // callback.
                if (p0 != fn.d) {
                    val d = fn.f
                    if (d != null) {
                        opened = d.d(p0)
                    }
                }
                return opened
            }
        }
    }
    override fun getSupportedFeatures(): Array<String> = arrayOf("WEB_MESSAGE_LISTENER", "WEB_MESSAGE_ARRAY_BUFFER")
    override fun onPostMessage(sourceWebView: WebView, message: InvocationHandler, sourceOrigin: Uri, isMainFrame: Boolean, replyProxy: InvocationHandler) {
        val w0 = K1.b.c(WebMessageBoundaryInterface::class.java, message) as WebMessageBoundaryInterface
        val ports = w0.ports
        val portList = arrayOfNulls<m1.c_2>(ports.size)
        for (i in ports.indices) {
            val port = m1.c_2(7, false)
            port.c = K1.b.c(WebMessagePortBoundaryInterface::class.java, ports[i]) as WebMessagePortBoundaryInterface
            portList[i] = port
        }
        // When the payload API is available, the message's type chooses between string and
        // ArrayBuffer; an unknown type yields null and the message is ignored.
        val message: X.b? = when {
            Y.m_2.a.b() -> {
                val webMessagePayload = K1.b.c(WebMessagePayloadBoundaryInterface::class.java, w0.messagePayload) as WebMessagePayloadBoundaryInterface
                when (webMessagePayload.type) {
                    0 -> X.b(webMessagePayload.asString)
                    1 -> X.b(webMessagePayload.asArrayBuffer)
                    else -> null
                }
            }
            else -> X.b(w0.data)
        }
        if (message != null) {
            val jsReplyProxyBoundaryInterface = K1.b.c(JsReplyProxyBoundaryInterface::class.java, replyProxy) as JsReplyProxyBoundaryInterface
            val peer = jsReplyProxyBoundaryInterface.getOrCreatePeer(Y.h_2(jsReplyProxyBoundaryInterface)) as Y.i_2
            val a = (value as MessageListener).activity
            val dataType = message.a
            // Only string payloads are accepted; an ArrayBuffer message throws here rather than
            // being ignored.
            if (dataType != 0) {
                throw IllegalStateException("Wrong data accessor type detected. " + (if (dataType != 0) (if (dataType != 1) "Unknown" else "ArrayBuffer") else "String") + " expected, but got " + "String")
            }
            val data = message.b as String? ?: return
            // Unparseable text is dropped without a reply, since no id is available to answer
            // with.
            val json = runCatching { JSONObject(data) }.getOrNull() ?: return
            val id = json.opt("id")
            // Checks run cheapest first and all fail with a reply carrying the caller's id; only a
            // request from the main frame of an allowed origin gets past here.
            if (!isMainFrame) { MainActivity.sendError(id, peer, "SecurityError", "origin not allowed"); return }
            if (AllowedOrigins.normalize(sourceOrigin.toString()) !in AllowedOrigins.origins) { MainActivity.sendError(id, peer, "SecurityError", "origin not allowed"); return }
            val op = json.optString("op")
            if (op != "get" && op != "create") { MainActivity.sendError(id, peer, "NotSupportedError", "unknown op"); return }
            val optionsRaw = json.opt("options")
            // Options may arrive as a nested object or as an already serialized string; anything
            // else is treated as missing.
            val optionsJson = when (optionsRaw) {
                is JSONObject -> optionsRaw.toString()
                is String -> optionsRaw
                else -> null
            }
            // The options are capped at 65536 characters; an object is re-serialized first, so the
            // cap applies to its JSON text.
            if (optionsJson == null || optionsJson.length > 65536) { MainActivity.sendError(id, peer, "TypeError", "bad options"); return }
            // compareAndSet admits one request at a time; a second call while the flag is set is
            // rejected instead of queued, so whatever clears the flag must run on every outcome of
            // handleRequest.
            if (!a.requestPending.compareAndSet(false, true)) { MainActivity.sendError(id, peer, "InvalidStateError", "a request is already pending"); return }
            a.scope.launch { a.handleRequest(op, optionsJson, id, peer) }
        }
    }
    /**
     * Success, failure and completion all release the same latch; calls after the first have no
     * effect because the count stays at zero.
     */
    override fun f() = (value as CountDownLatch).countDown()
    override fun h(e: Exception) = (value as CountDownLatch).countDown()
    override fun i(result: Any?) = (value as CountDownLatch).countDown()
    override fun c(): z.f_2 = z.f_2(m1.c_2((value as ContentInfo.Builder).build()))
    override fun get(): Any? = value
    override fun hasPendingIntent() = value as PendingIntent? != null
    @Throws(IntentSender.SendIntentException::class)
    override fun launchPendingIntent(activity: Activity, requestCode: Int) {
        // Callers are expected to check hasPendingIntent first; launching without one throws.
        val pendingIntent = (value as PendingIntent?) ?: throw IllegalStateException("No PendingIntent available")
        activity.startIntentSenderForResult(pendingIntent.intentSender, requestCode, null, 0, 0, 0)
    }
    override fun accept(value1: Any?, value2: Any?) {
        when (this.type) {
            1 -> {
                val client1: t0.c_2 = value1 as q_2
                val callback1 = value2 as j_2
                val futureCallback = D0.d_2(1, callback1)
                val service: D0.a_2 = client1.i() as s_2
                val request = value as SavePasswordRequest
                t0.F.f(request)
                val obtain = service.c()
                // The callback binder is written before the request, and the remote side reads
                // them in that order, so the writes must not be swapped.
                obtain.writeStrongBinder(futureCallback)
                m_2.c(obtain, request)
                // Transaction code 2 saves a password; type 2 below uses code 3 for the sign-in
                // intent.
                service.e(obtain, 2)
            }
            2 -> {
                val client: t0.c_2 = value1 as i_2
                val callback = value2 as j_2
                val futureCallback = D0.d_2(3, callback)
                val service: D0.a_2 = client.i() as t_2
                val request = value as GetSignInIntentRequest
                t0.F.f(request)
                val obtain = service.c()
                obtain.writeStrongBinder(futureCallback)
                m_2.c(obtain, request)
                service.e(obtain, 3)
            }
            else -> {
                val callback = value2 as j_2
                val service: D0.a_2 = (value1 as v0.b).i() as v0.e
                val obtain = Parcel.obtain()
                obtain.writeInterfaceToken(service.c)
                E0.f_2.b(obtain, value as w_2)
                service.b(obtain)
                // The callback is completed with null straight after the call, without waiting for
                // any reply.
                callback.d(null)
            }
        }
    }
    override fun toString(): String {
        return when (type) {
            // Type 3 holds a String and prints it in angle brackets, for example "abc" gives
            // "<abc>".
            3 -> "<" + (value as String) + ">"
            else -> super.toString()
        }
    }
}
