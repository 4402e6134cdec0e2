package com.velrono.app

import android.util.Log

import androidx.webkit.JavaScriptReplyProxy

import java.util.concurrent.CancellationException

import kotlinx.coroutines.TimeoutCancellationException

import org.json.JSONObject

// Runs a WebAuthn operation and sends the page its result or error.
suspend fun runWebAuthn(
    activity: MainActivity,
    op: String,
    options: String,
    id: Any?,
    replyProxy: JavaScriptReplyProxy,
) {
    try {
        val data = activity.viewModel.runOperation(op, options)
        val reply =
            JSONObject()
                .put("ok", true)
                .put("data", data)
        activity.replyJson(id, replyProxy, reply)
    } catch (ce: CancellationException) {
        // A timeout is reported to the page; other cancellations propagate.
        if (ce !is TimeoutCancellationException) throw ce
        val reply =
            JSONObject()
                .put("ok", false)
                .put("error", errorJson(ce))
        activity.replyJson(id, replyProxy, reply)
    } catch (e: Exception) {
        Log.w("SamplecoApp", "webauthn failed: ${e.message}")
        val reply =
            JSONObject()
                .put("ok", false)
                .put("error", errorJson(e))
        activity.replyJson(id, replyProxy, reply)
    } finally {
        // Cleared whatever the outcome.
        activity.requestPending.set(false)
    }
}
