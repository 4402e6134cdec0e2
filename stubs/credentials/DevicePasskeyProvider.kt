// Stand-in for the device's passkey provider (the system Credential Manager service or Play
// services), which this machine lacks. It is not in the app's manifest: a run or test names it
// in a <service>'s androidx.credentials.CREDENTIAL_PROVIDER_KEY meta-data, and androidx.credentials
// loads it there. It keeps passkeys in memory and builds each response from the request.
package stubs.credentials

import android.content.Context
import android.os.CancellationSignal
import androidx.credentials.ClearCredentialStateRequest
import androidx.credentials.CreateCredentialRequest
import androidx.credentials.CreateCredentialResponse
import androidx.credentials.CreatePublicKeyCredentialRequest
import androidx.credentials.CreatePublicKeyCredentialResponse
import androidx.credentials.CredentialManagerCallback
import androidx.credentials.CredentialProvider
import androidx.credentials.GetCredentialRequest
import androidx.credentials.GetCredentialResponse
import androidx.credentials.GetPublicKeyCredentialOption
import androidx.credentials.PublicKeyCredential
import androidx.credentials.exceptions.ClearCredentialException
import androidx.credentials.exceptions.CreateCredentialException
import androidx.credentials.exceptions.CreateCredentialUnsupportedException
import androidx.credentials.exceptions.GetCredentialException
import androidx.credentials.exceptions.NoCredentialException
import org.json.JSONArray
import org.json.JSONObject
import java.nio.ByteBuffer
import java.security.MessageDigest
import java.util.Base64
import java.util.UUID
import java.util.concurrent.Executor

/**
 * Keys live only in a static in-memory map, so every instance shares them and they vanish with the
 * process, unlike a device provider's stored keys.
 */
class DevicePasskeyProvider(@Suppress("UNUSED_PARAMETER") context: Context) : CredentialProvider {
    private class Passkey(val id: String, val userHandle: String, var counter: Int = 0)

    override fun isAvailableOnDevice() = true

    /**
     * cancellationSignal is never read, so a cancelled call still completes, unlike Credential
     * Manager, which aborts it.
     */
    override fun onCreateCredential(
        context: Context, request: CreateCredentialRequest, cancellationSignal: CancellationSignal?,
        executor: Executor, callback: CredentialManagerCallback<CreateCredentialResponse, CreateCredentialException>,
    ) {
        if (request !is CreatePublicKeyCredentialRequest) {
            executor.execute { callback.onError(CreateCredentialUnsupportedException("passkeys only")) }
            return
        }
        val options = JSONObject(request.requestJson)
        val rpId = options.getJSONObject("rp").getString("id")
        val passkey = Passkey(b64(UUID.randomUUID().toString().toByteArray()), options.getJSONObject("user").getString("id"))
        synchronized(store) { store.getOrPut(rpId) { mutableListOf() }.add(passkey) }
        val response = JSONObject().put("id", passkey.id).put("rawId", passkey.id).put("type", "public-key")
            .put("authenticatorAttachment", "platform").put("clientExtensionResults", JSONObject())
            .put("response", JSONObject()
                .put("clientDataJSON", clientData("webauthn.create", options, rpId))
                .put("attestationObject", b64(authenticatorData(rpId, passkey.counter)))
                .put("transports", JSONArray().put("internal")))
        executor.execute { callback.onResult(CreatePublicKeyCredentialResponse(response.toString())) }
    }

    override fun onGetCredential(
        context: Context, request: GetCredentialRequest, cancellationSignal: CancellationSignal?,
        executor: Executor, callback: CredentialManagerCallback<GetCredentialResponse, GetCredentialException>,
    ) {
        val option = request.credentialOptions.filterIsInstance<GetPublicKeyCredentialOption>().firstOrNull()
        val options = option?.let { JSONObject(it.requestJson) }
        val rpId = options?.optString("rpId").orEmpty()
        val allowed = options?.optJSONArray("allowCredentials")
        val passkey = synchronized(store) {
            store[rpId].orEmpty().firstOrNull { key ->
                allowed == null || allowed.length() == 0 ||
                    (0 until allowed.length()).any { allowed.getJSONObject(it).optString("id") == key.id }
            }?.also { it.counter++ }
        }
        if (options == null || passkey == null) {
            executor.execute { callback.onError(NoCredentialException("no passkey for $rpId")) }
            return
        }
        val authData = authenticatorData(rpId, passkey.counter)
        val clientData = clientData("webauthn.get", options, rpId)
        val response = JSONObject().put("id", passkey.id).put("rawId", passkey.id).put("type", "public-key")
            .put("authenticatorAttachment", "platform").put("clientExtensionResults", JSONObject())
            .put("response", JSONObject()
                .put("clientDataJSON", clientData)
                .put("authenticatorData", b64(authData))
                // Not a key signature: the device's keys are not here. It covers the same bytes.
                .put("signature", b64(sha256(authData + sha256(clientData.toByteArray()))))
                .put("userHandle", passkey.userHandle))
        executor.execute { callback.onResult(GetCredentialResponse(PublicKeyCredential(response.toString()))) }
    }

    override fun onClearCredential(
        request: ClearCredentialStateRequest, cancellationSignal: CancellationSignal?,
        executor: Executor, callback: CredentialManagerCallback<Void?, ClearCredentialException>,
    ) {
        executor.execute { callback.onResult(null) }
    }

    private fun clientData(type: String, options: JSONObject, rpId: String): String = b64(
        JSONObject().put("type", type).put("challenge", options.getString("challenge"))
            .put("origin", "https://$rpId").toString().toByteArray()
    )

    // rpIdHash, flags (user present and verified), signature counter.
    private fun authenticatorData(rpId: String, counter: Int): ByteArray =
        ByteBuffer.allocate(37).put(sha256(rpId.toByteArray())).put(0x05).putInt(counter).array()

    private fun sha256(bytes: ByteArray) = MessageDigest.getInstance("SHA-256").digest(bytes)

    private fun b64(bytes: ByteArray) = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes)

    companion object {
        private val store = HashMap<String, MutableList<Passkey>>()
    }
}
