package com.quanoro.nativeapp.ai

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

// Waits for the pending job, if any, before closing the store.
internal class AiCompanionActivityOnDestroyClosure(
    private val job: Job?,
    private val activity: AiCompanionActivity
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // join returns normally even if the job failed or was cancelled, so close still runs.
        job?.join()
        activity.store.close()
    }
}
