/*
 * Loads the stored snapshot of the chat by id and passes it through the activity's identity
 * normalization, returning null when no snapshot exists.
 */
package com.quanoro.nativeapp

import kotlinx.coroutines.CoroutineScope

internal class MainActivityShowChatLoadSnapshotClosure(
    private val activity: MainActivity,
    private val chat: KrewChat
) : suspend (CoroutineScope) -> KrewChat? {
    override suspend fun invoke(scope: CoroutineScope): KrewChat? {
            return activity.chatRepository.getChatSnapshot(chat.id)?.let {
                    activity.normalizeChatIdentity(it)
                }
        }
}
