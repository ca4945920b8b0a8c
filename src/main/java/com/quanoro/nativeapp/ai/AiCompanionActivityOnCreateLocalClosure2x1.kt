package com.quanoro.nativeapp.ai

import kotlinx.coroutines.CoroutineScope

// Reads the newest locally stored page.
internal class AiCompanionActivityOnCreateLocalClosure2x1(
    private val activity: AiCompanionActivity
) : suspend (CoroutineScope) -> List<AiMessage> {
    override suspend fun invoke(scope: CoroutineScope): List<AiMessage> = activity.store.page()
}
