/*
 * Relays the biometric prompt's result to AppLockController: an error only ends the authenticating
 * state, while success also marks it unlocked, zeroes unlockTime and runs pendingCallback.
 */
package com.velrono.app

import androidx.biometric.BiometricPrompt

/**
 * Result callback for the app lock's biometric prompt.
 */
internal class BiometricLockCallback(private val lock: AppLockController) : BiometricPrompt.AuthenticationCallback() {
    override fun onAuthenticationError(errorCode: Int, msg: CharSequence) { lock.authenticating = false }
    override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
        lock.authenticating = false
        lock.unlocked = true
        lock.unlockTime = 0
        lock.pendingCallback()
    }
}
