/*
 * Exercises both passkey bridges against a stub device provider. The legacy JavaScript interface
 * returns JSON strings synchronously, and the async web-message bridge replies through a recording
 * proxy. On each path a passkey is registered and then used to sign in by naming its credential id
 * in allowCredentials. Each path is also fed malformed, oversized, wrong-party and concurrent
 * requests, and the legacy path a wrong-origin one, which must come back as the matching WebAuthn
 * error names.
 */
package com.velrono.app

import androidx.webkit.WebMessageCompat
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.util.Base64
import java.util.concurrent.atomic.AtomicBoolean

@RunWith(RobolectricTestRunner::class)
class PasskeyBridgeTest {
    private lateinit var activity: MainActivity
    private val create = """{"challenge":"Y3JlYXRl","rp":{"id":"keyward.example","name":"Keyward"},
        "user":{"id":"dXNlcjE","name":"ann","displayName":"Ann"},"pubKeyCredParams":[{"type":"public-key","alg":-7}]}"""
    private val get = """{"challenge":"Z2V0","rpId":"keyward.example"}"""

    /**
     * Sign-in options limited to one credential, so the get must pick the passkey that was just
     * created.
     */
    private fun getFor(id: String) = JSONObject(get)
        .put("allowCredentials", JSONArray().put(JSONObject().put("type", "public-key").put("id", id))).toString()

    @Before
    fun setUp() {
        activity = launch()
        // Installed before any bridge call, so the Credential Manager finds the stub provider
        // instead of a system service.
        installPasskeyProvider(activity)
        // Puts the WebView on the allowed origin, which the legacy bridge checks before it acts.
        activity.pageLoaded(START)
    }

    private fun legacy() = shadowOf(activity.webView).getJavascriptInterface("NativeBridge") as MainActivity.LegacyBridge

    /**
     * clientDataJSON is base64url; decoding it shows the challenge and the type that the provider
     * wrote.
     */
    private fun clientData(response: JSONObject) =
        JSONObject(String(Base64.getUrlDecoder().decode(response.getJSONObject("response").getString("clientDataJSON"))))

    @Test
    fun legacyBridgeCreatesAndGetsPasskeys() {
        val created = JSONObject(legacy().createCredential(create))
        assertEquals("Y3JlYXRl", clientData(created).getString("challenge"))
        val signedIn = JSONObject(legacy().getCredential(getFor(created.getString("id"))))
        assertEquals(created.getString("id"), signedIn.getString("id"))
        assertEquals("webauthn.get", clientData(signedIn).getString("type"))
    }

    @Test
    fun legacyBridgeErrors() {
        val name = { reply: String -> JSONObject(reply).also { assertTrue(it.getBoolean("err")) }.getString("name") }
        assertEquals("TypeError", name(legacy().createCredential(null)))
        assertEquals("TypeError", name(legacy().createCredential("x".repeat(65537))))
        assertEquals("TypeError", name(legacy().createCredential("{not json")))
        // A relying party id other than the allowed one comes back as NotAllowedError.
        assertEquals("NotAllowedError", name(legacy().getCredential("""{"challenge":"Z2V0","rpId":"other.example"}""")))
        // The legacy bridge's busy flag is private, so reflection sets it to act out an operation
        // already in progress.
        val inFlight = MainActivity::class.java.getDeclaredField("requestInFlight").apply { isAccessible = true }
        (inFlight.get(activity) as AtomicBoolean).set(true)
        assertEquals("InvalidStateError", name(legacy().getCredential(get)))
        (inFlight.get(activity) as AtomicBoolean).set(false)
        activity.pageLoaded("https://evil.example/")
        assertEquals("SecurityError", name(legacy().createCredential(create)))
    }

    private fun send(message: String): JSONObject? {
        val proxy = RecordingReplyProxy()
        AsyncBridge.onMessage(activity, WebMessageCompat(message), proxy)
        // Waits until the pending flag is released, after which the reply is expected in the
        // proxy. A message refused before it claims the flag returns at once.
        waitFor { !activity.requestPending.get() }
        // singleOrNull gives null when there is no reply, which is how unparseable input shows up.
        return proxy.messages.singleOrNull()?.let { JSONObject(it) }
    }

    @Test
    fun asyncBridgeCreatesAndGetsPasskeys() {
        val created = send("""{"id":1,"op":"create","options":$create}""")!!
        assertEquals(true, created.getBoolean("ok"))
        assertEquals(1, created.getInt("id"))
        // Here the id is a string and the options a serialized string, the bridge's other accepted
        // forms.
        val signedIn = send(JSONObject().put("id", "b").put("op", "get")
            .put("options", getFor(created.getJSONObject("data").getString("id"))).toString())!!
        assertEquals(created.getJSONObject("data").getString("id"), signedIn.getJSONObject("data").getString("id"))
        assertFalse(activity.requestPending.get())
    }

    @Test
    fun asyncBridgeErrors() {
        val error = { message: String -> send(message)!!.also { assertFalse(it.getBoolean("ok")) }.getJSONObject("error").getString("name") }
        assertEquals(null, send("not json"))
        assertEquals("NotSupportedError", error("""{"id":1,"op":"delete","options":{}}"""))
        // A number is neither an object nor a string, so the options count as missing.
        assertEquals("TypeError", error("""{"id":2,"op":"get","options":5}"""))
        assertEquals("TypeError", error("""{"id":3,"op":"get","options":"${"x".repeat(65537)}"}"""))
        assertEquals("NotAllowedError", error("""{"id":4,"op":"get","options":{"challenge":"Z2V0","rpId":"other.example"}}"""))
        // Set by hand. The message below is refused before any operation starts, so send's wait is
        // not used.
        activity.requestPending.set(true)
        val proxy = RecordingReplyProxy()
        AsyncBridge.onMessage(activity, WebMessageCompat("""{"id":5,"op":"get","options":{}}"""), proxy)
        assertEquals("InvalidStateError", JSONObject(proxy.messages.single()).getJSONObject("error").getString("name"))
    }
}
