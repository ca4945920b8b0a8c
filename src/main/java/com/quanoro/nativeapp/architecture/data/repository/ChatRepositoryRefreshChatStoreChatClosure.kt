/*
 * Stores one refreshed chat locally: upserts the peer user, merges the remote chat row with any
 * stored row for chatId, then upserts the chat's messages. Every call goes through access.database
 * under access.scope.
 */
package com.quanoro.nativeapp.architecture.data.repository

import com.quanoro.nativeapp.architecture.data.local.entity.ChatEntity
import com.quanoro.nativeapp.architecture.data.local.entity.MessageEntity
import com.quanoro.nativeapp.architecture.data.local.entity.UserEntity

internal class ChatRepositoryRefreshChatStoreChatClosure(
    private val access: ChatRepository.ProfileAccess,
    private val user: UserEntity,
    private val chatId: String,
    private val chat: ChatEntity,
    private val messages: List<MessageEntity>,
) : suspend () -> Unit {
    override suspend fun invoke() {
        access.database.userDao().upsertAll(listOf(user))
        val existing = access.database.chatDao().get(access.scope, chatId)
        // Keep the newer local last message when it is ahead of the remote one.
        val merged = if (existing != null && existing.latestMessageAtMs > chat.latestMessageAtMs) {
            chat.copy(
                lastMessage = existing.lastMessage,
                latestMessageAtMs = existing.latestMessageAtMs,
            )
        } else chat
        access.database.chatDao().upsert(merged)
        access.database.messageDao().upsertAll(messages)
    }
}
