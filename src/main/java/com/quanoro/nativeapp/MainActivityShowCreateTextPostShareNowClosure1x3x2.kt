package com.quanoro.nativeapp

import kotlinx.coroutines.CoroutineScope

internal class MainActivityShowCreateTextPostShareNowClosure1x3x2(
    private val activity: MainActivity
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        activity.api.loadSocial().onSuccess {
            activity.warmAvatarCache(it)
            activity.reloadChatsFromLocalDbAndRender()
        }
    }
}
