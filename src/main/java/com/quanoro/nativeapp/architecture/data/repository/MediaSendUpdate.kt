/*
 * Saves a sent media message locally, then refreshes its chat's summary row with a preview and the
 * send time.
 */
package com.quanoro.nativeapp.architecture.data.repository

import com.quanoro.nativeapp.architecture.data.mapper.toEntity
import com.quanoro.nativeapp.architecture.domain.model.Message
import com.quanoro.nativeapp.architecture.domain.model.MessageType

internal class MediaSendUpdate(
    private val access: MessageRepository.ProfileAccess,
    private val message: Message,
    private val localPath: String,
    private val chatId: String,
    private val text: String,
    private val now: Long,
    private val type: MessageType,
) {
    suspend fun run() {
        access.database.messageDao().upsert(message.toEntity(localPath))
        // If no chat exists in this scope, run returns after the message upsert, so the message is
        // kept but no preview is written.
        val chat = access.database.chatDao().get(access.scope, chatId) ?: return
        // Without a caption the chat preview shows the media type name.
        val preview = text.ifBlank { type.name.lowercase() }
        // Both timestamps take the same now value.
        access.database.chatDao().upsert(
            chat.copy(
                lastMessage = preview,
                latestMessageAtMs = now,
                updatedAtMs = now,
            ),
        )
    }
}
