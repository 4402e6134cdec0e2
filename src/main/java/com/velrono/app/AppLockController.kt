/*
 * Decides when the app must be locked and shows the system prompt that unlocks it. isLockDue reads
 * unlocked and unlockTime, which the activity's lifecycle code and the prompt callback must keep
 * current. prompt sets authenticating and does nothing while it is true, so whatever clears it
 * after a result decides whether another prompt can appear.
 */
package com.velrono.app

import android.os.SystemClock
import androidx.biometric.BiometricManager
import androidx.biometric.BiometricManager.Authenticators.BIOMETRIC_WEAK
import androidx.biometric.BiometricManager.Authenticators.DEVICE_CREDENTIAL
import androidx.biometric.BiometricPrompt
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity

/**
 * App lock state and the biometric (or device credential) prompt that lifts it. pendingCallback
 * runs on a successful unlock.
 */
class AppLockController(
    private val activity: FragmentActivity,
    val pendingCallback: () -> Unit,
) {
    var unlocked = false

    // elapsedRealtime when the app was last left; 0 right after an unlock.
    var unlockTime = 0L

    // True while a prompt is showing, so a second one does not stack on it.
    var authenticating = false

    /**
     * Due where the device can authenticate, and the app is locked or was away longer than the
     * grace period.
     */
    fun isLockDue(): Boolean {
        // A device with no usable biometric or credential is never locked, since no prompt could
        // lift the lock.
        if (BiometricManager.from(activity).canAuthenticate(AUTHENTICATORS) != BiometricManager.BIOMETRIC_SUCCESS) {
            return false
        }
        // With the 30 s grace: left at elapsedRealtime 100000 and checked at 131000, 31000 >
        // 30000, so the lock is due again. An unlockTime of 0 means the app has not been left
        // since the unlock, so only the unlocked flag counts.
        return !unlocked || (unlockTime != 0L && SystemClock.elapsedRealtime() - unlockTime > GRACE_MS)
    }

    fun prompt(title: String, subtitle: String, callback: BiometricPrompt.AuthenticationCallback) {
        if (authenticating) return
        authenticating = true
        val info = BiometricPrompt.PromptInfo.Builder()
            .setTitle(title)
            .setSubtitle(subtitle)
            .setAllowedAuthenticators(AUTHENTICATORS)
            .build()
        BiometricPrompt(activity, ContextCompat.getMainExecutor(activity), callback).authenticate(info)
    }

    companion object {
        /**
         * Weak biometrics or the device PIN, pattern or password are accepted.
         */
        private const val AUTHENTICATORS = BIOMETRIC_WEAK or DEVICE_CREDENTIAL
        const val GRACE_MS = 30_000L
    }
}
