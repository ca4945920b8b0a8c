/*
 * Collects view-model state into the fragment: it stores room messages, drops live messages the
 * room list now holds, re-renders, then updates the typing label and reply banner.
 */
package com.quanoro.nativeapp.architecture.presentation.chat

import android.view.View
import kotlinx.coroutines.CoroutineScope

internal class ChatFragmentOnViewCreatedRenderStateClosure(
    private val fragment: ChatFragment
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        fragment.viewModel.state.collect { value ->
            fragment.roomMessages = value.messages
            // Live messages already present in the room list are dropped.
            fragment.liveMessages.entries.removeAll { live -> value.messages.any { it.sameMessage(live.value) } }
            // Runs after pruning, so it sees only the live messages the room list lacks.
            renderMessages(fragment)
            fragment.binding.typing.visibility = if (value.typingUsers.isNotEmpty()) View.VISIBLE else View.GONE
            fragment.binding.typing.text = if (value.typingUsers.isNotEmpty()) "typing..." else ""
            fragment.binding.replyBanner.visibility = if (value.pendingReply != null) View.VISIBLE else View.GONE
            // With no pending reply this falls through to "Reply" while the banner is hidden.
            fragment.binding.replySender.text = value.pendingReply?.senderName?.takeIf { it.isNotBlank() } ?: if (value.pendingReply?.fromMe == true) "You" else "Reply"
            // Blank reply text shows the lowercased type name instead.
            fragment.binding.replyText.text = value.pendingReply?.text.orEmpty().ifBlank { value.pendingReply?.type?.name?.lowercase().orEmpty() }
        }
    }
}
