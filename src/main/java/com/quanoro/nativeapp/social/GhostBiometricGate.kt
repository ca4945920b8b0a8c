/*
 * Gates opening a Ghost Chat behind strong biometrics or the device screen lock. Success runs when
 * authentication is accepted. Failure runs when no credential is set up or the prompt reports an
 * error. A prompt the user dismisses calls neither.
 */
package com.quanoro.nativeapp.social

import androidx.biometric.BiometricManager
import androidx.biometric.BiometricPrompt
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity

object GhostBiometricGate {
    fun authenticate(
        activity: FragmentActivity,
        title: String,
        success: () -> Unit,
        failure: (String) -> Unit,
    ) {
        val manager = BiometricManager.from(activity)
        // This checks the same authenticator mask the prompt uses below. A device with no enrolled
        // biometric and no screen lock therefore fails here, before a prompt that could never
        // succeed is shown.
        val capability = manager.canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_STRONG or BiometricManager.Authenticators.DEVICE_CREDENTIAL)
        if (capability != BiometricManager.BIOMETRIC_SUCCESS) {
            failure("Set up a screen lock or biometric credential to open this Ghost Chat")
            return
        }
        // Callbacks arrive on the main executor, so success and failure may touch views directly.
        BiometricPrompt(activity, ContextCompat.getMainExecutor(activity), object : BiometricPrompt.AuthenticationCallback() {
            override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) = success()
            override fun onAuthenticationError(errorCode: Int, errString: CharSequence) {
                // The user dismissing the prompt is not reported as a failure.
                if (errorCode != BiometricPrompt.ERROR_USER_CANCELED && errorCode != BiometricPrompt.ERROR_NEGATIVE_BUTTON) {
                    failure(errString.toString())
                }
            }
        }).authenticate(
            BiometricPrompt.PromptInfo.Builder()
                .setTitle(title)
                .setSubtitle("Unlock disappearing messages")
                .setAllowedAuthenticators(
                    BiometricManager.Authenticators.BIOMETRIC_STRONG or
                        BiometricManager.Authenticators.DEVICE_CREDENTIAL,
                )
                .build(),
        )
    }
}
