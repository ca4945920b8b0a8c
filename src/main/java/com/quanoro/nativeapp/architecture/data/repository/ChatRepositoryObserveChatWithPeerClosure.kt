/*
 * Maps an observed chat row plus the locally stored users to a domain Chat, attaching the peer
 * user found by id or a placeholder built from the chat's own fields.
 */
package com.quanoro.nativeapp.architecture.data.repository

import com.quanoro.nativeapp.architecture.data.local.entity.ChatEntity
import com.quanoro.nativeapp.architecture.data.local.entity.UserEntity
import com.quanoro.nativeapp.architecture.data.mapper.toDomain
import com.quanoro.nativeapp.architecture.domain.model.Chat

internal class ChatRepositoryObserveChatWithPeerClosure(
    private val repository: ChatRepository,
    private val access: ChatRepository.ProfileAccess,
) : suspend (ChatEntity?, List<UserEntity>) -> Chat? {
    /**
     * A null entity yields null without reading users; with duplicate user ids, firstOrNull takes
     * the earliest match.
     */
    override suspend fun invoke(entity: ChatEntity?, users: List<UserEntity>): Chat? = entity?.let { chat ->
        // Fall back to a placeholder peer when the user is not stored locally.
        val peer = users.firstOrNull { it.id == chat.peerUserId }
            ?: repository.placeholderUser(access.scope, chat.peerUserId, chat.title, chat.avatarUrl)
        chat.toDomain(peer)
    }
}
