/*
 * Saves the captured remote list to the activity's store; the scope goes unused and any save
 * failure propagates.
 */
package com.quanoro.nativeapp.ai

import kotlinx.coroutines.CoroutineScope

// Stores the fetched older messages locally.
internal class AiCompanionActivityLoadOlderSaveClosure(
    private val activity: AiCompanionActivity,
    private val remote: List<AiMessage>
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        activity.store.save(remote)
    }
}
