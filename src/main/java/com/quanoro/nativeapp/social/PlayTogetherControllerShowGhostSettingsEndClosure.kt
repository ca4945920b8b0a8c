/*
 * Ends the given Ghost Chat session through the controller's API when run as a suspend block. On
 * success it closes the settings dialog, passes null to changed because no session remains, and
 * refreshes the chat. On failure it re-enables the apply button and shows the error.
 */
package com.quanoro.nativeapp.social

import android.app.Dialog
import android.widget.Button

import com.quanoro.nativeapp.KrewGhostSession

import kotlinx.coroutines.CoroutineScope

internal class PlayTogetherControllerShowGhostSettingsEndClosure(
    private val controller: PlayTogetherController,
    private val active: KrewGhostSession,
    private val dialog: Dialog,
    private val changed: (KrewGhostSession?) -> Unit,
    private val applyButton: Button,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        controller.api.endGhostChat(active.id)
            .onSuccess {
                dialog.dismiss()
                changed(null)
                controller.chatChanged()
            }.onFailure {
                applyButton.isEnabled = true
                controller.message(it.message ?: "Could not end Ghost Chat")
            }
    }
}
