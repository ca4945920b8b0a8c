/*
 * Tells KrewPushSyncBus that a chat of the profile changed, taking the chat id from the job's
 * "chatId" field. getString throws if that field is absent.
 */
package com.quanoro.nativeapp

import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

internal class KrewMediaUploadWorkerDoWorkNotifyFailedClosure(
  private val profile: String,
  private val job: JSONObject
) : suspend (CoroutineScope) -> Unit {
  override suspend fun invoke(scope: CoroutineScope) {
    KrewPushSyncBus.notify(profile, job.getString("chatId"))
  }
}
