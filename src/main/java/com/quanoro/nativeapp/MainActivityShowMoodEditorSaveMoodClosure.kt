/*
 * Saves a custom mood with the trimmed text, the chosen emoji and the duration. On success the
 * dialog closes, the social profile is reloaded into memory (null if that reload fails) and the
 * profile screen is shown. On failure the apply button is re-enabled and the error is shown as a
 * toast.
 */
package com.quanoro.nativeapp

import android.app.Dialog
import android.widget.Button
import android.widget.EditText
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CoroutineScope

internal class MainActivityShowMoodEditorSaveMoodClosure(
    private val activity: MainActivity,
    private val moodText: EditText,
    private val selectedEmoji: AtomicReference<String?>,
    private val duration: AtomicReference<String?>,
    private val dialog: Dialog,
    private val applyButton: Button
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        val result = activity.api.updateMood("custom", moodText.text.toString().trim(), selectedEmoji.get(), duration.get())
        result.onSuccess {
            dialog.dismiss()
            activity.memorySocialProfile = activity.api.loadSocialProfile().getOrNull()
            activity.showProfile()
        }.onFailure {
            applyButton.isEnabled = true
            activity.toast(it.message ?: "Could not update mood")
        }
    }
}
