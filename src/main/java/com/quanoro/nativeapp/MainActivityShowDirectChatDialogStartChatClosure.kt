/*
 * Starts a direct chat from the typed phone digits and the chosen country's dial code. On success
 * the dialog closes, the tab to return to is recorded, the chat opens, and the chat list reloads
 * from the local database 250 ms later. On failure the Start button gets its label back and is
 * re-enabled, and the error label shows the message unless auth handling takes over.
 */
package com.quanoro.nativeapp

import android.app.Dialog
import android.view.View
import android.widget.TextView

import java.util.concurrent.atomic.AtomicReference

import kotlinx.coroutines.CoroutineScope

internal class MainActivityShowDirectChatDialogStartChatClosure(
    private val activity: MainActivity,
    private val digits: String,
    private val chosenCountry: AtomicReference<Country?>,
    private val dialog: Dialog,
    private val returnTab: String,
    private val start: TextView,
    private val error: TextView
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(coroutineScope: CoroutineScope) {
        // chosenCountry must already hold a value; a null here throws NullPointerException before
        // any request is made.
        activity.api.startChat(phone = digits, dialCode = chosenCountry.get()!!.dialCode)
            .onSuccess { chat ->
                dialog.dismiss()
                activity.pendingChatReturnTab = returnTab
                activity.showChat(chat)
                activity.root.postDelayed({ activity.reloadChatsFromLocalDb(false) }, 250L)
            }
            .onFailure {
                start.text = "Start chat"
                start.isEnabled = true
                if (activity.handleAuthFailure(it)) return
                error.text = it.message ?: "Could not start chat"
                error.visibility = View.VISIBLE
            }
    }
}
