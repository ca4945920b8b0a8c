/*
 * Runs the clear in a fixed order: the remote call first, then the local store on the IO
 * dispatcher, then a reset to an empty list in chat mode. Any exception becomes a long toast.
 */
package com.quanoro.nativeapp.ai

import android.widget.Toast
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Clears the chat remotely and locally, then re-enables the input controls.
internal class AiCompanionActivityConfirmClearChatClosure(
    private val activity: AiCompanionActivity
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        try {
            // If this throws, control jumps to the catch, so the local store keeps its messages.
            activity.api.clearMessages()
            withContext(Dispatchers.IO) {
                activity.store.clearMessages()
            }
            activity.replaceMessages(emptyList())
            activity.mode = "chat"
            activity.refreshHeading()
            activity.setStatus("")
            Toast.makeText(activity, "AI chat cleared", Toast.LENGTH_SHORT).show()
        } catch (e: Exception) {
            Toast.makeText(activity, e.message ?: "Could not clear chat.", Toast.LENGTH_LONG).show()
        } finally {
            activity.busy = false
            // The finally block runs after success and failure alike, so sending is unlocked
            // either way.
            activity.send.isEnabled = true
            activity.input.isEnabled = true
        }
    }
}
