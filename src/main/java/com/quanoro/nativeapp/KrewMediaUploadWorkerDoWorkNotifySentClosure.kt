/*
 * Suspend callback that tells KrewPushSyncBus the given chat of the given profile has changed.
 */
package com.quanoro.nativeapp

import kotlinx.coroutines.CoroutineScope

internal class KrewMediaUploadWorkerDoWorkNotifySentClosure(
  private val profile: String,
  private val chatId: String
) : suspend (CoroutineScope) -> Unit {
  override suspend fun invoke(scope: CoroutineScope) {
    KrewPushSyncBus.notify(profile, chatId)
  }
}
