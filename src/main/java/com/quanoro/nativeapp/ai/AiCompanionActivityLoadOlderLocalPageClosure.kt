package com.quanoro.nativeapp.ai

import kotlinx.coroutines.CoroutineScope

// Reads the locally stored page before the given anchor id.
internal class AiCompanionActivityLoadOlderLocalPageClosure(
    private val activity: AiCompanionActivity,
    private val anchor: Long
) : suspend (CoroutineScope) -> List<AiMessage> {
    override suspend fun invoke(scope: CoroutineScope): List<AiMessage> = activity.store.page(anchor)
}
