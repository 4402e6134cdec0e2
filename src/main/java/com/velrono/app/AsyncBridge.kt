/*
 * Validates a web message from the page and starts one passkey operation for it. MessageListener
 * forwards every posted message to AsyncBridge.onMessage, which parses the JSON, checks op and
 * options, claims the activity's requestPending flag and launches runWebAuthn in the activity's
 * scope, where the reply is posted. Each early refusal replies at once through the same proxy with
 * the request's id.
 */
package com.velrono.app

import android.net.Uri
import android.webkit.WebView
import androidx.webkit.JavaScriptReplyProxy
import androidx.webkit.WebMessageCompat
import androidx.webkit.WebViewCompat
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * NativeBridgeMsg: `{id, op, options}` in, `{ok, data | error, id}` out through runWebAuthn.
 */
object AsyncBridge {
    fun onMessage(activity: MainActivity, message: WebMessageCompat, replyProxy: JavaScriptReplyProxy) {
        val data = message.data ?: return
        // Unparseable text is dropped without a reply, since no id is available to answer
        // with.
        val json = runCatching { JSONObject(data) }.getOrNull() ?: return
        // The id is echoed back as given, number or string, or as null when absent, so the page
        // can match replies to requests.
        val id = json.opt("id")
        // optString gives "" when op is missing, so a missing op is answered with
        // NotSupportedError.
        val op = json.optString("op")
        if (op != "get" && op != "create") { activity.replyError(id, replyProxy, "NotSupportedError", "unknown op"); return }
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
        if (optionsJson == null || optionsJson.length > 65536) { activity.replyError(id, replyProxy, "TypeError", "bad options"); return }
        // compareAndSet admits one request at a time; a second call while the flag is set is
        // rejected instead of queued, so whatever clears the flag must run on every outcome of
        // runWebAuthn.
        if (!activity.requestPending.compareAndSet(false, true)) { activity.replyError(id, replyProxy, "InvalidStateError", "a request is already pending"); return }
        activity.scope.launch { runWebAuthn(activity, op, optionsJson, id, replyProxy) }
    }
}

/**
 * The app's web-message listener for NativeBridgeMsg.
 */
class MessageListener(@JvmField val activity: MainActivity) : WebViewCompat.WebMessageListener {
    override fun onPostMessage(
        view: WebView,
        message: WebMessageCompat,
        sourceOrigin: Uri,
        isMainFrame: Boolean,
        replyProxy: JavaScriptReplyProxy,
    ) = AsyncBridge.onMessage(activity, message, replyProxy)
}
