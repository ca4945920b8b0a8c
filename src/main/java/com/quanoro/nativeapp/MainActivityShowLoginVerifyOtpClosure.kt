/*
 * Verifies the entered code for the phone number and dial code. Success empties the in-memory chat
 * list, flags that fresh chats are required before a chat opens, and then goes to name setup when
 * the account still needs a name or to the signed-in entry otherwise. Failure shows the error and
 * restores the verify, resend and change controls.
 */
package com.quanoro.nativeapp

import android.util.Log
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.TextView

import kotlinx.coroutines.CoroutineScope

internal class MainActivityShowLoginVerifyOtpClosure(private val activity: MainActivity, private val phone: EditText, private val cleanOtp: String, private val verify: Button, private val resend: TextView, private val change: TextView, private val error: TextView, private val otpContainer: FrameLayout, private val otp: EditText, private val otpDigits: List<TextView>) : suspend (CoroutineScope) -> Unit { override suspend fun invoke(scope: CoroutineScope) {
    val outcome = activity.api.verifyOtp(phone.text.toString(), activity.selectedCountry.dialCode, cleanOtp)
    if (outcome.isSuccess) { val result = outcome.getOrThrow()
        // The chat list is emptied so that no chats loaded before this sign-in stay in memory
        // until a fresh load replaces them.
        Log.d("KrewOnboarding", "newUser=${result.isNewUser} requiresName=${result.requiresName}"); activity.allChats = emptyList(); activity.requireFreshChatsBeforeOpen = true
        if (result.requiresName) activity.showNameSetup() else activity.showAuthenticatedEntry() }
    outcome.exceptionOrNull()?.let { activity.showOtpError(error, otpContainer, otp, otpDigits, it.message ?: "Login failed. Please try again.")
        // These controls are re-enabled only on failure; on success they stay disabled while the
        // next screen is shown.
        activity.setOtpButtonLoading(verify, false, "Verifying...", "Verify and continue"); resend.isEnabled = true; change.isEnabled = true }
} }
