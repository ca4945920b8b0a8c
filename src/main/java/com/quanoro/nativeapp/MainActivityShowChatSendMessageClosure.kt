/*
 * Sends one outgoing chat message, either plain text or an attachment. On success, it replaces the
 * optimistic local copy in the shared message list with the server's copy merged with local
 * fields. The merged message is deduplicated into the list and pushed to the open chat view if
 * that chat and list are still active. It is also written to the chat list preview and the local
 * caches. On failure, it drops any local override for text-only sends and reports the error unless
 * auth handling takes it.
 */
package com.quanoro.nativeapp

import java.util.concurrent.atomic.AtomicReference

import kotlinx.coroutines.CoroutineScope

internal class MainActivityShowChatSendMessageClosure(
    private val preparedAttachment: MainActivity.NativeAttachment?,
    private val activity: MainActivity,
    private val chat: KrewChat,
    private val localText: String,
    private val replyToSend: KrewMessage?,
    private val local: KrewMessage,
    private val itemIndex: Int,
    private val viewOnceEnabled: AtomicReference<Boolean?>,
    private val messages: MutableList<KrewMessage>,
    private val localType: String,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        val result = if (preparedAttachment == null) {
            activity.api.sendMessage(chat.id, localText, replyToSend?.id, clientMsgId = local.id)
        } else {
            // Only the first attachment item (itemIndex 0) carries the reply id. View-once applies
            // only when the flag is exactly true.
            activity.uploadAndSendAttachment(chat.id, localText, preparedAttachment, if (itemIndex == 0) replyToSend?.id else null, local.id, viewOnceEnabled.get() == true)
        }
        result.fold(
        { sent ->
            activity.playSendSound()
            // The index is looked up after the network call; a negative result means the local
            // message is absent, and the server copy is appended below.
            val messageIndex = activity.findMessageIndexByIdentity(messages, local)
            // Drops this client id from the chat's pending outgoing entries.
            activity.pendingOutgoingByChat[chat.id]?.removeAll { pending -> pending.id == local.id }
            activity.mediaCache.rememberUri(sent.mediaUrl, local.mediaUrl)
            activity.mediaCache.rememberUri(sent.thumbnailUrl, local.thumbnailUrl)
            val previous = messages.getOrNull(messageIndex)
            // Uses the local message's status when the list no longer holds a previous copy.
            val previousStatus = previous?.status ?: local.status
            // Any server status other than seen or read, in any case, becomes "sent"; for example,
            // "delivered" gives "sent", while "READ" stays "READ".
            val sentStatus = if (sent.status.equals("seen", ignoreCase = true) || sent.status.equals("read", ignoreCase = true)) sent.status else "sent"
            // Merge the server copy with the optimistic local message it replaces
            val resolved = sent.copy(
                fromMe = true,
                type = sent.type.ifBlank { localType },
                text = sent.text.ifBlank { localText },
                status = activity.mergeMessageStatus(previousStatus, sentStatus),
                mediaUrl = activity.preferredFilledUrl(sent.mediaUrl, local.mediaUrl),
                thumbnailUrl = activity.preferredFilledUrl(sent.thumbnailUrl, local.thumbnailUrl),
                fileName = sent.fileName ?: local.fileName,
                mimeType = sent.mimeType ?: local.mimeType,
                replyTo = mergeReplyPreview(local.replyTo, sent.replyTo),
                clientMessageId = local.id,
            )
            // The stored copy is the version with the receipt status applied, while the text
            // written to caches below comes from resolved.
            val afterReceipt = activity.applyPendingReceiptStatus(chat.id, resolved)
            if (messageIndex >= 0) {
                messages[messageIndex] = afterReceipt
            } else {
                messages.add(afterReceipt)
            }
            // Rebuilds the list in place from the deduplicated result, so every holder of this
            // same list instance sees the change.
            val deduped = activity.dedupeMessages(messages)
            messages.clear()
            messages.addAll(deduped)
            // The open view is updated only if this chat is still active and still shows this
            // exact list instance (===).
            if (activity.activeChat?.id == chat.id && activity.activeChatMessages === messages) {
                activity.setActiveChat((activity.activeChat ?: chat).copy(unread = 0, messages = messages.toList()))
                activity.messageAdapter?.replaceMessage(afterReceipt, null)
                activity.updateJumpToLatestVisibility()
            }
            activity.updateChatListPreview(chat.copy(unread = 0, messages = messages.toList()))
            // The last-message text falls back to the typed text when the server copy's text is
            // blank.
            activity.rememberLocalChat(chat.id, resolved.text.ifBlank { localText }, messages)
            activity.api.updateCachedChatLastMessage(chat.id, resolved.text.ifBlank { localText }, messages, 0)
        },
        {
            // Only text-only sends drop the chat's local override; attachment failures keep it.
            if (preparedAttachment == null) activity.localChatOverrides.remove(chat.id)
            // return@fold skips the toast when auth handling has taken the failure.
            if (activity.handleAuthFailure(it)) return@fold
            activity.toast(it.message ?: "Could not send message")
        },
        )
    }
}
