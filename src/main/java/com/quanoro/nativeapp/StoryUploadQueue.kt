/*
 * Uploads stories in the background, with one coroutine per local story id. The coroutines run on
 * an IO scope with a supervisor job, so one failed upload does not cancel the others. enqueue
 * marks the story as uploading in the repository, then sends it through api.createStory while
 * passing progress back to the repository. It finishes by recording either the created story or a
 * failure. A concurrent set of in-flight ids stops the same story from uploading twice at once.
 */
package com.quanoro.nativeapp

import android.util.Log
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

object StoryUploadQueue {
    data class Request(
        val localStoryId: String,
        val title: String,
        val localMediaPath: String?,
        val mime: String,
        val visibilityType: String,
        val audienceUserIds: List<String>,
        val color: String,
    )

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val running = ConcurrentHashMap.newKeySet<String>()

    fun enqueue(api: KrewApi, repository: StoryRepository, request: Request) {
        /**
         * add returns false when the id is already in flight, so a duplicate request is dropped,
         * not queued for later.
         */
        if (!running.add(request.localStoryId)) return
        scope.launch {
            val totalStartedAt = System.currentTimeMillis()
            try {
                repository.markUploading(request.localStoryId)
                // A null path, a missing file or an empty file all leave file null, so the story
                // is created without media and bytes logs as 0.
                val file = request.localMediaPath?.let(::File)?.takeIf { it.exists() && it.length() > 0L }
                val bytes = file?.length() ?: 0L
                Log.d("KrewStoryUpload", "uploadStart localStoryId=${request.localStoryId} bytes=$bytes mime=${request.mime}")
                val apiStartedAt = System.currentTimeMillis()
                // Set only from the progress callback; if no callback runs, it stays 0 and the
                // speed reports 0.
                var uploadedBytes = 0L
                // getOrThrow turns a failed result into an exception, so markUploaded is reached
                // only on success.
                val story = api.createStory(
                    title = request.title,
                    file = file,
                    mime = request.mime,
                    visibilityType = request.visibilityType,
                    audienceUserIds = request.audienceUserIds,
                    color = request.color,
                ) { percent, sent, total ->
                    uploadedBytes = sent
                    repository.updateUploadProgress(request.localStoryId, percent, sent, total)
                }.getOrThrow()
                val elapsed = System.currentTimeMillis() - apiStartedAt
                // Bits per millisecond equals kilobits per second, e.g. 2,000,000 bytes in 4000 ms
                // gives 16,000,000 / 4000 = 4000.
                val speedKbps = if (elapsed > 0L && uploadedBytes > 0L) {
                    (uploadedBytes * 8L / elapsed).coerceAtLeast(0L)
                } else {
                    0L
                }
                Log.d("KrewStoryUpload", "apiCreateDone localStoryId=${request.localStoryId} ms=$elapsed")
                Log.d("KrewStoryUpload", "uploadDone localStoryId=${request.localStoryId} ms=$elapsed bytes=$uploadedBytes speedKbps=$speedKbps")
                repository.markUploaded(request.localStoryId, story)
                val totalElapsed = System.currentTimeMillis() - totalStartedAt
                Log.d("KrewStoryUpload", "totalMs=$totalElapsed localStoryId=${request.localStoryId}")
            } catch (t: Throwable) {
                Log.w("KrewStory", "Story upload failed localStoryId=${request.localStoryId}", t)
                val totalElapsed = System.currentTimeMillis() - totalStartedAt
                Log.w("KrewStoryUpload", "failed localStoryId=${request.localStoryId} totalMs=$totalElapsed reason=${t.message}", t)
                // Offline or server down: the story stays pending and resumePendingUploads sends it when the network is back.
                if (t !is java.io.IOException) repository.markFailed(request.localStoryId, t.message ?: "Upload failed")
            } finally {
                // The id is released on success or any failure, so the same story can be enqueued
                // again, for example after an IOException left it pending.
                running.remove(request.localStoryId)
            }
        }
    }
}
