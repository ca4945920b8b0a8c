/*
 * Creates a highlight from the checked stories. On success, it closes the dialog and redraws the
 * highlights manager; on failure, it re-enables the create button and toasts the error.
 */
package com.quanoro.nativeapp

import android.app.Dialog
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView

import kotlinx.coroutines.CoroutineScope

internal class MainActivityShowCreateHighlightSubmitClosure(
    private val activity: MainActivity,
    private val titleInput: EditText,
    private val stories: List<KrewStory>,
    private val selected: BooleanArray,
    private val dialog: Dialog,
    private val shell: LinearLayout,
    private val profile: KrewSocialProfile,
    private val createButton: TextView
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // A blank title falls back to "My moments". selected is indexed like stories, so [true,
        // false, true] sends the first and third story ids.
        activity.api.createHighlight(
            titleInput.text.toString().trim().ifBlank { "My moments" },
            stories.filterIndexed { i, _ -> selected[i] }.map { it.id }
        ).onSuccess {
            dialog.dismiss()
            activity.renderHighlightsManager(shell, profile)
        }.onFailure {
            createButton.isEnabled = true
            activity.toast(it.message ?: "Could not create highlight")
        }
    }
}
