/*
 * Sends an OTP SMS for the typed phone number and the selected country's dial code. On success it
 * clears the error and switches to the code-entry state using the returned data. On failure the
 * error shows the message or a fallback. In both cases the send button leaves its loading state
 * and resend and change are re-enabled.
 */
package com.quanoro.nativeapp

import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView

import kotlinx.coroutines.CoroutineScope

internal class MainActivityShowLoginSendOtpClosure(private val activity: MainActivity, private val phone: EditText, private val send: Button, private val resend: TextView, private val change: TextView, private val error: TextView, private val otpContainer: FrameLayout, private val otp: EditText, private val otpDigits: List<TextView>, private val phoneRow: LinearLayout, private val headline: TextView, private val sub: TextView, private val sent: TextView, private val verify: Button) : suspend (CoroutineScope) -> Unit { override suspend fun invoke(scope: CoroutineScope) { val result = activity.api.sendOtp(phone.text.toString(), activity.selectedCountry.dialCode)
    // The error is cleared with an empty message before showOtpState, so no earlier failure text
    // carries over to the code screen.
    if (result.isSuccess) { val next = result.getOrThrow(); activity.showOtpError(error, otpContainer, otp, otpDigits, "")
        activity.showOtpState(phoneRow, headline, sub, sent, otpContainer, otp, send, verify, resend, change, phone, next) }
    result.exceptionOrNull()?.let { activity.showOtpError(error, otpContainer, otp, otpDigits, it.message ?: "Could not send the OTP SMS. Please try again.")
    }; activity.setOtpButtonLoading(send, false, "Sending...", "Send code"); resend.isEnabled = true; change.isEnabled = true } }
