package com.quanoro.nativeapp

import java.util.concurrent.atomic.AtomicReference

import kotlinx.coroutines.CoroutineScope

internal class MainActivityShowChatClosure39x3x3(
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
            activity.uploadAndSendAttachment(chat.id, localText, preparedAttachment, if (itemIndex == 0) replyToSend?.id else null, local.id, viewOnceEnabled.get() == true)
        }
        result.fold(
        {
            val sent = it
            activity.playSendSound()
            val targetChat = chat
            val targetMessages = messages
            val targetLocalText = localText
            val targetLocal = local
            val targetLocalType = localType
            val messageIndex = activity.findMessageIndexByIdentity(targetMessages, targetLocal)
            activity.pendingOutgoingByChat[targetChat.id]?.removeAll { pending -> pending.id == targetLocal.id }
            activity.mediaCache.rememberUri(sent.mediaUrl, targetLocal.mediaUrl)
            activity.mediaCache.rememberUri(sent.thumbnailUrl, targetLocal.thumbnailUrl)
            val previous = targetMessages.getOrNull(messageIndex)
            val previousStatus = previous?.status ?: targetLocal.status
            val sentStatus = if (sent.status.equals("seen", ignoreCase = true) || sent.status.equals("read", ignoreCase = true)) sent.status else "sent"
            // Merge the server copy with the optimistic local message it replaces
            val resolved = sent.copy(
                fromMe = true,
                type = sent.type.ifBlank { targetLocalType },
                text = sent.text.ifBlank { targetLocalText },
                status = activity.mergeMessageStatus(previousStatus, sentStatus),
                mediaUrl = activity.preferredFilledUrl(sent.mediaUrl, targetLocal.mediaUrl),
                thumbnailUrl = activity.preferredFilledUrl(sent.thumbnailUrl, targetLocal.thumbnailUrl),
                fileName = sent.fileName ?: targetLocal.fileName,
                mimeType = sent.mimeType ?: targetLocal.mimeType,
                replyTo = mergeReplyPreview(targetLocal.replyTo, sent.replyTo),
                clientMessageId = targetLocal.id,
            )
            val afterReceipt = activity.applyPendingReceiptStatus(targetChat.id, resolved)
            if (messageIndex >= 0) {
                targetMessages[messageIndex] = afterReceipt
            } else {
                targetMessages.add(afterReceipt)
            }
            val deduped = activity.dedupeMessages(targetMessages)
            targetMessages.clear()
            targetMessages.addAll(deduped)
            if (activity.activeChat?.id == targetChat.id && activity.activeChatMessages === targetMessages) {
                activity.setActiveChat((activity.activeChat ?: targetChat).copy(unread = 0, messages = targetMessages.toList()))
                activity.messageAdapter?.replaceMessage(afterReceipt, null)
                activity.updateJumpToLatestVisibility()
            }
            activity.updateChatListPreview(targetChat.copy(unread = 0, messages = targetMessages.toList()))
            activity.rememberLocalChat(targetChat.id, resolved.text.ifBlank { targetLocalText }, targetMessages)
            activity.api.updateCachedChatLastMessage(targetChat.id, resolved.text.ifBlank { targetLocalText }, targetMessages, 0)
        },
        {
            if (preparedAttachment == null) activity.localChatOverrides.remove(chat.id)
            if (activity.handleAuthFailure(it)) return@fold
            activity.toast(it.message ?: "Could not send message")
        },
        )
    }
}
