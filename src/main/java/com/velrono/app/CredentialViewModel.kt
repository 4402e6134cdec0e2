/*
 * Turns a WebAuthn operation into a Credential Manager call, and turns any failure into the error
 * name the page's WebAuthn code expects. runOperation picks create or get by op, casts the
 * response to its public-key type and parses its JSON, all under a two-minute timeout. errorJson
 * maps the exceptions that this method and the bridges can throw to a {name, message} object,
 * using domName for DOM errors.
 */
package com.velrono.app

import androidx.credentials.CreatePublicKeyCredentialRequest
import androidx.credentials.CreatePublicKeyCredentialResponse
import androidx.credentials.GetCredentialRequest
import androidx.credentials.GetPublicKeyCredentialOption
import androidx.credentials.PublicKeyCredential
import androidx.credentials.exceptions.CreateCredentialCancellationException
import androidx.credentials.exceptions.GetCredentialCancellationException
import androidx.credentials.exceptions.NoCredentialException
import androidx.credentials.exceptions.publickeycredential.CreatePublicKeyCredentialDomException
import androidx.credentials.exceptions.publickeycredential.GetPublicKeyCredentialDomException
import kotlinx.coroutines.withTimeout
import org.json.JSONObject

/**
 * Runs one passkey operation through the Credential Manager, for both bridges.
 */
class CredentialViewModel(private val activity: MainActivity) {
    /**
     * "create" registers a passkey, "get" signs in with one; the result is the response JSON the
     * page hands to its server.
     */
    suspend fun runOperation(op: String, options: String): JSONObject = withTimeout(TIMEOUT_MS) {
        // A response of any other type throws ClassCastException, which errorJson reports as
        // UnknownError.
        val json = when (op) {
            "create" -> (activity.credentialManager.createCredential(
                activity, CreatePublicKeyCredentialRequest(options)
            ) as CreatePublicKeyCredentialResponse).registrationResponseJson
            "get" -> (activity.credentialManager.getCredential(
                activity, GetCredentialRequest(listOf(GetPublicKeyCredentialOption(options)))
            ).credential as PublicKeyCredential).authenticationResponseJson
            else -> throw IllegalArgumentException("unknown op $op")
        }
        // Text that cannot be parsed throws JSONException; it is not an IllegalArgumentException,
        // so errorJson names it UnknownError.
        JSONObject(json)
    }

    companion object {
        /**
         * 120000 ms is two minutes. On expiry withTimeout throws TimeoutCancellationException,
         * which errorJson names UnknownError.
         */
        const val TIMEOUT_MS = 120_000L
    }
}

/**
 * {name, message}, name being the WebAuthn error the page acts on.
 */
fun errorJson(e: Throwable): JSONObject {
    val name = when (e) {
        is CreatePublicKeyCredentialDomException -> domName(e.domError.type)
        is GetPublicKeyCredentialDomException -> domName(e.domError.type)
        is CreateCredentialCancellationException, is GetCredentialCancellationException,
        is NoCredentialException -> "NotAllowedError"
        // The requests refuse options that are not valid JSON this way.
        is IllegalArgumentException -> "TypeError"
        else -> "UnknownError"
    }
    // The message falls back to the name, so the page always gets a non-null message string.
    return JSONObject().put("name", name).put("message", e.message ?: name)
}

// "androidx.credentials.TYPE_NOT_ALLOWED_ERROR" -> "NotAllowedError"
private fun domName(type: String): String =
    type.substringAfter("TYPE_").lowercase().split('_').joinToString("") { it.replaceFirstChar(Char::uppercase) }
