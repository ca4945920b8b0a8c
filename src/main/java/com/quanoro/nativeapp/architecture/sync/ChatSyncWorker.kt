/*
 * A WorkManager job sends pending messages and then refreshes chats. getOrThrow turns either
 * failed Result into an exception for runCatching to catch, so a failed send skips the refresh.
 */
package com.quanoro.nativeapp.architecture.sync

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import com.quanoro.nativeapp.architecture.domain.repository.IChatRepository
import com.quanoro.nativeapp.architecture.domain.repository.IMessageRepository
import dagger.assisted.Assisted
import dagger.assisted.AssistedInject

class ChatSyncWorker @AssistedInject constructor(
    @Assisted context: Context,
    @Assisted params: WorkerParameters,
    private val chats: IChatRepository,
    private val messages: IMessageRepository
) : CoroutineWorker(context, params) {
    override suspend fun doWork(): Result {
        return runCatching {
            messages.drainPending().getOrThrow()
            chats.refresh().getOrThrow()
        }.fold(
            onSuccess = { Result.success() },
            onFailure = { if (runAttemptCount < MAX_ATTEMPTS) Result.retry() else Result.failure() }
        )
    }

    private companion object { const val MAX_ATTEMPTS = 5 }
}
