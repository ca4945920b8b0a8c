/*
 * Blocks a user from the confirmation dialog: success closes the dialog, drops that user's chats,
 * clears the active chat, reloads social data and shows the chat list, while failure re-enables
 * the block and cancel buttons.
 */
package com.quanoro.nativeapp

import android.app.Dialog
import android.widget.TextView
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CoroutineScope

internal class MainActivityConfirmBlockUserApiClosure(
    private val activity: MainActivity,
    private val user: KrewUser,
    private val dialog: Dialog,
    private val button: TextView,
    private val cancelButton: AtomicReference<TextView?>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        activity.api.blockUser(user.id)
            .onSuccess {
                dialog.dismiss()
                // Removes every chat whose user id matches, so the list no longer shows the
                // blocked contact.
                activity.allChats = activity.allChats.filterNot { it.user.id == user.id }
                activity.clearActiveChatState()
                activity.api.loadSocial()
                activity.toast("${user.name} blocked")
                activity.showChats()
            }
            .onFailure { error ->
                if (activity.handleAuthFailure(error)) return
                button.isEnabled = true
                // The cancel button comes from a shared reference that must already hold a value
                // before a failure arrives, or this throws.
                val cancel = cancelButton.get()
                    ?: throw UninitializedPropertyAccessException("lateinit property cancelButton has not been initialized")
                cancel.isEnabled = true
                button.text = "Block"
                button.alpha = 1f
                activity.toast(error.message ?: "Could not block contact")
            }
    }
}
