/*
 * Text watcher for the OTP input. Each text change re-renders the digit boxes, the verify button
 * and the error label through MainActivity.renderOtpDigits, and the before and after callbacks do
 * nothing.
 */
package com.quanoro.nativeapp

import android.text.Editable
import android.text.TextWatcher
import android.widget.Button
import android.widget.EditText
import android.widget.TextView

internal class MainActivityShowLoginOtpDigitsClosure(private val otp: EditText, private val otpDigits: List<TextView>, private val verify: Button, private val error: TextView, private val activity: MainActivity) : TextWatcher { override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = MainActivity.renderOtpDigits(otp, otpDigits, verify, error, activity); override fun afterTextChanged(s: Editable?) {} }
