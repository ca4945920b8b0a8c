/*
 * Starts a Ghost Chat with the chosen lifetime and biometric flag. On success it dismisses the
 * dialog, passes the new session to changed and refreshes the chat. On failure it re-enables the
 * apply button and shows the error.
 */
package com.quanoro.nativeapp.social

import android.app.Dialog
import android.widget.Button
import android.widget.CheckBox

import com.quanoro.nativeapp.KrewChat
import com.quanoro.nativeapp.KrewGhostSession

import java.util.concurrent.atomic.AtomicReference

import kotlinx.coroutines.CoroutineScope

internal class PlayTogetherControllerShowGhostSettingsStartClosure(
    private val controller: PlayTogetherController,
    private val chat: KrewChat,
    private val ttl: AtomicReference<Int?>,
    private val biometric: CheckBox,
    private val dialog: Dialog,
    private val changed: (KrewGhostSession) -> Unit,
    private val applyButton: Button,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // ttl must be set before this runs, or the !! throws before any request is made. The
        // checkbox is read at run time, not when the closure was built.
        controller.api.startGhostChat(chat.id, ttl.get()!!, biometric.isChecked)
            .onSuccess {
                dialog.dismiss()
                changed(it)
                controller.chatChanged()
            }.onFailure {
                applyButton.isEnabled = true
                controller.message(it.message ?: "Could not start Ghost Chat")
            }
    }
}
