/*
 * Replaces the local chat list with a remote snapshot: deletes local chats absent from it unless
 * they have unsynced messages, upserts all peer users, then merges and upserts each chat and its
 * messages. Pruning runs first, over access.scope only.
 */
package com.quanoro.nativeapp.architecture.data.repository

import com.quanoro.nativeapp.architecture.data.local.entity.ChatEntity
import com.quanoro.nativeapp.architecture.data.local.entity.MessageEntity
import com.quanoro.nativeapp.architecture.data.local.entity.UserEntity

internal class ChatRepositoryRefreshStoreChatsClosure(
    private val triples: List<Triple<UserEntity, ChatEntity, List<MessageEntity>>>,
    private val access: ChatRepository.ProfileAccess,
) : suspend () -> Unit {
    override suspend fun invoke() {
        val remoteChatIds = triples.map { it.second.id }.toSet()
        // Drop local chats missing remotely, unless they still hold unsynced messages.
        access.database.chatDao().all(access.scope).forEach { local ->
            if (local.id !in remoteChatIds &&
                access.database.messageDao().unsyncedCount(access.scope, local.id) == 0
            ) {
                access.database.chatDao().delete(access.scope, local.id)
                access.database.messageDao().clearChat(access.scope, local.id)
            }
        }
        // Users are written in one batch before any chat row.
        access.database.userDao().upsertAll(triples.map { it.first })
        triples.forEach { (_, chatEntity, messages) ->
            val existing = access.database.chatDao().get(access.scope, chatEntity.id)
            // Keep the newer local last message when it is ahead of the remote one.
            val mergedChat = if (existing != null && existing.latestMessageAtMs > chatEntity.latestMessageAtMs) {
                chatEntity.copy(
                    lastMessage = existing.lastMessage,
                    latestMessageAtMs = existing.latestMessageAtMs,
                    unreadCount = existing.unreadCount,
                    updatedAtMs = maxOf(existing.updatedAtMs, chatEntity.updatedAtMs),
                )
            } else chatEntity
            access.database.chatDao().upsert(mergedChat)
            access.database.messageDao().upsertAll(messages)
        }
    }
}
