/*
 * Reads an upload's result message with Gson from filesDir/media-uploads/<id>/result.json. A
 * missing or unreadable file, or bad JSON, becomes a failed Result rather than a thrown exception.
 */
package com.quanoro.nativeapp

import android.content.Context
import com.google.gson.Gson
import java.io.File
import java.util.UUID
import kotlinx.coroutines.CoroutineScope

internal class KrewMediaUploadWorkerAwaitResultReadMessageClosure(
  private val context: Context,
  private val id: UUID
) : suspend (CoroutineScope) -> Result<KrewMessage> {
  override suspend fun invoke(scope: CoroutineScope): Result<KrewMessage> = runCatching {
    val resultFile = File(context.filesDir, "media-uploads/$id/result.json")
    Gson().fromJson(resultFile.readText(), KrewMessage::class.java)
  }
}
