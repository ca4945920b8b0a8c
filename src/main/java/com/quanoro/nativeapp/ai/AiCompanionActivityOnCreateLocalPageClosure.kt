/*
 * Returns the store page called without an anchor; the supplied scope is not used.
 */
package com.quanoro.nativeapp.ai

import kotlinx.coroutines.CoroutineScope

// Reads the newest locally stored page.
internal class AiCompanionActivityOnCreateLocalPageClosure(
    private val activity: AiCompanionActivity
) : suspend (CoroutineScope) -> List<AiMessage> {
    override suspend fun invoke(scope: CoroutineScope): List<AiMessage> = activity.store.page()
}
