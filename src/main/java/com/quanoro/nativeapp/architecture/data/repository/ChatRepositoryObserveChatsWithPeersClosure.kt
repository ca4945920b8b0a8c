/*
 * Maps a list of observed chat rows plus stored users to domain Chats, resolving each chat's peer
 * by id and falling back to a placeholder from the chat's title and avatar.
 */
package com.quanoro.nativeapp.architecture.data.repository

import com.quanoro.nativeapp.architecture.data.local.entity.ChatEntity
import com.quanoro.nativeapp.architecture.data.local.entity.UserEntity
import com.quanoro.nativeapp.architecture.data.mapper.toDomain
import com.quanoro.nativeapp.architecture.domain.model.Chat

internal class ChatRepositoryObserveChatsWithPeersClosure(
    private val repository: ChatRepository,
    private val access: ChatRepository.ProfileAccess,
) : suspend (List<ChatEntity>, List<UserEntity>) -> List<Chat> {
    override suspend fun invoke(chats: List<ChatEntity>, users: List<UserEntity>): List<Chat> = chats.map { chat ->
        // Fall back to a placeholder peer when the user is not stored locally.
        val peer = users.associateBy { it.id }[chat.peerUserId]
            ?: repository.placeholderUser(access.scope, chat.peerUserId, chat.title, chat.avatarUrl)
        chat.toDomain(peer)
    }
}
