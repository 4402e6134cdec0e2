package com.velrono.app

import android.util.Log

import java.util.concurrent.CancellationException

import kotlinx.coroutines.TimeoutCancellationException

import org.json.JSONObject

// Runs a WebAuthn operation and sends the page its result or error.
suspend fun runWebAuthn(
    activity: MainActivity,
    path: String,
    body: String,
    id: Any?,
    replyProxy: Y.i_2,
) {
    try {
        val data = activity.viewModel.runOperation(path, body)
        val reply =
            JSONObject()
                .put("ok", true)
                .put("data", data)
        MainActivity.sendReply(id, replyProxy, reply)
    } catch (ce: CancellationException) {
        // A timeout is reported to the page; other cancellations propagate.
        if (ce !is TimeoutCancellationException) throw ce
        val reply =
            JSONObject()
                .put("ok", false)
                .put("error", K1.b.n(ce))
        MainActivity.sendReply(id, replyProxy, reply)
    } catch (e: Exception) {
        Log.w("SamplecoApp", "webauthn failed: ${e.message}")
        val reply =
            JSONObject()
                .put("ok", false)
                .put("error", K1.b.n(e))
        MainActivity.sendReply(id, replyProxy, reply)
    } finally {
        // Cleared whatever the outcome.
        activity.requestPending.set(false)
    }
}
