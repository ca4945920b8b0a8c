/*
 * Checks the main profile passcode while a chat is being moved. A correct code renders the target
 * choices with the verification result, the active profile id and the code. A wrong code redraws
 * the passcode step with the error message, unless auth handling takes over.
 */
package com.quanoro.nativeapp

import android.app.Dialog
import android.widget.LinearLayout
import kotlinx.coroutines.CoroutineScope

internal class MainActivityShowMoveChatDialogVerifyPasscodeClosure(
    private val activity: MainActivity,
    private val code: String,
    private val dialogContent: LinearLayout,
    private val dialog: Dialog,
    private val ids: Set<String>
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        activity.api.verifyMainPasscode(code)
            .onSuccess { activity.renderTargets(dialogContent, dialog, ids, it, activity.session.activeProfileId, code) }
            .onFailure {
                if (!activity.handleAuthFailure(it)) {
                    activity.renderPasscode(dialogContent, dialog, ids, it.message ?: "Wrong main profile passcode.")
                }
            }
    }
}
