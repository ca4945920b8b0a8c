/*
 * Suspend callback that reconciles an incoming message entity into local storage, then updates its
 * chat row's preview text, latest timestamp and unread count; it returns null if the chat row is
 * missing.
 */
package com.quanoro.nativeapp.architecture.data.repository

import com.quanoro.nativeapp.architecture.data.local.entity.MessageEntity
import com.quanoro.nativeapp.architecture.domain.model.Message

internal class MessageRepositoryMergeIncomingClosure(
    private val access: MessageRepository.ProfileAccess,
    private val local: MessageEntity?,
    private val incoming: MessageEntity,
    private val chatId: String,
    private val message: Message,
    private val incrementUnread: Boolean,
    private val isNewMessage: Boolean,
) : suspend () -> Unit? {
    override suspend fun invoke(): Unit? {
        val messageDao = access.database.messageDao()
        messageDao.reconcile(
            access.scope,
            local?.storageKey ?: incoming.storageKey,
            incoming,
        )
        val chat = access.database.chatDao().get(access.scope, chatId) ?: return null
        // Ties count as latest, so an equal timestamp still replaces the preview.
        val isLatest = message.createdAtMs >= chat.latestMessageAtMs
        val chatDao = access.database.chatDao()
        chatDao.upsert(
            chat.copy(
                lastMessage = if (isLatest) {
                    // Blank text shows the type name in lowercase instead.
                    message.text.ifBlank { message.type.name.lowercase() }
                } else chat.lastMessage,
                latestMessageAtMs = maxOf(chat.latestMessageAtMs, message.createdAtMs),
                unreadCount = if (incrementUnread && isNewMessage) chat.unreadCount + 1 else chat.unreadCount,
                updatedAtMs = System.currentTimeMillis(),
            ),
        )
        return Unit
    }
}
