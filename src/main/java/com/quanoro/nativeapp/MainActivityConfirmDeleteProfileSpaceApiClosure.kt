/*
 * Deletes a profile space with the supplied code and reports the outcome through the confirmation
 * dialog. Success closes the dialog and shows the profile spaces list. A non-auth failure keeps it
 * open, re-enables the Delete button and shows the error message.
 */
package com.quanoro.nativeapp

import android.app.Dialog
import android.view.View
import android.widget.TextView
import kotlinx.coroutines.CoroutineScope

internal class MainActivityConfirmDeleteProfileSpaceApiClosure(
    private val activity: MainActivity,
    private val profile: KrewProfile,
    private val code: String,
    private val dialog: Dialog,
    private val deleteButton: TextView,
    private val error: TextView,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        with(activity) {
            api.deleteProfileSpace(profile.id, code).onSuccess {
                dialog.dismiss()
                // Otherwise the session would keep pointing at the profile that was just deleted.
                if (session.activeProfileId == profile.id) session.activeProfileId = null
                toast("Profile deleted")
                showProfileSpaces()
            }.onFailure { failure ->
                if (handleAuthFailure(failure)) return@onFailure
                deleteButton.text = "Delete"; deleteButton.isEnabled = true
                error.text = failure.message ?: "Could not delete profile"; error.visibility = View.VISIBLE
            }
        }
    }
}
