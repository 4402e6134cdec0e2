/*
 * Lets tests reach BiometricPrompt internals from inside its package: the client callback kept in
 * the activity's BiometricViewModel, and a successful biometric result to feed that callback.
 */
package androidx.biometric

import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.ViewModelProvider

// The biometric sensor is a device: a test plays it through the callback that the app handed
// to BiometricPrompt, which the prompt keeps in its view model.
fun promptCallback(activity: FragmentActivity): BiometricPrompt.AuthenticationCallback? =
    ViewModelProvider(activity)[BiometricViewModel::class.java].clientCallback

fun fingerprintAccepted() = BiometricPrompt.AuthenticationResult(null, BiometricPrompt.AUTHENTICATION_RESULT_TYPE_BIOMETRIC)
