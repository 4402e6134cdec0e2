/*
 * Checks the app lock end to end under Robolectric. The cover shows at launch, and a biometric
 * success passed straight to the prompt's callback hides it. The cover returns after the app is
 * away past the grace period. An error keeps it, and its button starts a fresh prompt. It never
 * shows on a device that cannot authenticate.
 */
package com.velrono.app

import android.content.Context
import android.hardware.biometrics.BiometricManager
import android.view.View
import androidx.biometric.BiometricPrompt
import androidx.biometric.fingerprintAccepted
import androidx.biometric.promptCallback
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBiometricManager
import org.robolectric.shadows.ShadowSystemClock
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class AppLockTest {
    @Test
    fun lockedAtStartUnlockedByBiometricsLockedAgainAfterTimeAway() {
        val controller = start(null)
        val activity = controller.get()
        assertEquals(View.VISIBLE, activity.lockCover().visibility)
        promptCallback(activity)!!.onAuthenticationSucceeded(fingerprintAccepted())
        assertEquals(View.GONE, activity.lockCover().visibility)
        // Unlocking must not reload the page.
        assertEquals(0, shadowOf(activity.webView).reloadInvocations)

        controller.pause().stop()
        // One second past the grace period, so isLockDue's elapsed-time check is met when the app
        // comes back.
        ShadowSystemClock.advanceBy(Duration.ofMillis(AppLockController.GRACE_MS + 1000))
        controller.start().resume()
        assertEquals(View.VISIBLE, activity.lockCover().visibility)
    }

    @Test
    fun errorKeepsCoverAndUnlockPromptsAgain() {
        val activity = launch()
        val first = promptCallback(activity)!!
        first.onAuthenticationError(BiometricPrompt.ERROR_USER_CANCELED, "cancelled")
        assertEquals(View.VISIBLE, activity.lockCover().visibility)
        activity.lockCover().clickButton()
        val second = promptCallback(activity)!!
        // A different callback object shows that the button built a new BiometricPrompt instead of
        // reusing the cancelled one.
        assertNotSame(first, second)
        second.onAuthenticationSucceeded(fingerprintAccepted())
        assertEquals(View.GONE, activity.lockCover().visibility)
    }

    @Test
    fun noLockWhereTheDeviceCannotAuthenticate() {
        val manager = RuntimeEnvironment.getApplication().getSystemService(Context.BIOMETRIC_SERVICE) as BiometricManager
        // Set before launch, so the activity's first lock check already finds no authenticator.
        Shadow.extract<ShadowBiometricManager>(manager).setCanAuthenticate(false)
        val activity = launch()
        assertEquals(View.GONE, activity.lockCover().visibility)
    }
}
