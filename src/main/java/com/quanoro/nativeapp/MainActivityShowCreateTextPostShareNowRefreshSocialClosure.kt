/*
 * After a share, reloads social data. Only when that load succeeds does it warm the avatar cache
 * and re-render chats from the local database; a failed load is ignored.
 */
package com.quanoro.nativeapp

import kotlinx.coroutines.CoroutineScope

internal class MainActivityShowCreateTextPostShareNowRefreshSocialClosure(
    private val activity: MainActivity
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        activity.api.loadSocial().onSuccess {
            activity.warmAvatarCache(it)
            activity.reloadChatsFromLocalDbAndRender()
        }
    }
}
