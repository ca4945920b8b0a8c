/*
 * Deletes the messages matching a set of identities from one chat, then has the repository rebuild
 * that chat's preview.
 */
package com.quanoro.nativeapp.architecture.data.repository

internal class MessageRemoval(
    private val identities: Set<String>,
    private val repository: MessageRepository,
    private val access: MessageRepository.ProfileAccess,
    private val chatId: String,
) {
    suspend fun run() {
        identities.forEach { identity ->
            val entity = access.database.messageDao().find(access.scope, chatId, identity)
            // An identity with no stored match is skipped, and the delete uses the found row's
            // storage key.
            if (entity != null) {
                access.database.messageDao().deleteByStorageKey(access.scope, entity.storageKey)
            }
        }
        // The refresh runs even when no message was deleted.
        repository.refreshChatPreview(access, chatId)
    }
}
