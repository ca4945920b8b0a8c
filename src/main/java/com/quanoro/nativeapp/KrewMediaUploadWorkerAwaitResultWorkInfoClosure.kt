/*
 * Fetches the WorkInfo for a work request id from WorkManager. Its get() blocks the calling thread
 * until WorkManager's future completes.
 */
package com.quanoro.nativeapp

import android.content.Context
import androidx.work.WorkInfo
import androidx.work.WorkManager
import java.util.UUID
import kotlinx.coroutines.CoroutineScope

internal class KrewMediaUploadWorkerAwaitResultWorkInfoClosure(
  private val context: Context,
  private val id: UUID
) : suspend (CoroutineScope) -> WorkInfo? {
  override suspend fun invoke(scope: CoroutineScope): WorkInfo? =
    WorkManager.getInstance(context).getWorkInfoById(id).get()
}
