/*
 * Renames a story highlight using the trimmed text from the name field. Success closes the dialog
 * and redraws the highlights manager, while failure re-enables the apply button and toasts the
 * error or a fallback.
 */
package com.quanoro.nativeapp

import android.app.Dialog
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import kotlinx.coroutines.CoroutineScope

internal class MainActivityShowRenameHighlightSaveClosure(
    private val activity: MainActivity,
    private val highlight: KrewHighlight,
    private val name: EditText,
    private val dialog: Dialog,
    private val shell: LinearLayout,
    private val profile: KrewSocialProfile,
    private val applyButton: Button
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        activity.api.renameHighlight(highlight.id, name.text.toString().trim()).onSuccess {
            dialog.dismiss()
            // The redraw uses the shell and profile captured when this action was built, not a
            // freshly reloaded profile.
            activity.renderHighlightsManager(shell, profile)
        }.onFailure {
            applyButton.isEnabled = true
            activity.toast(it.message ?: "Could not rename highlight")
        }
    }
}
