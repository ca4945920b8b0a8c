/*
 * Runs text sends and story replies on a process-wide IO coroutine scope and reports each one
 * through its callback as sending, then sent or failed. Both entry points share one set of running
 * client message ids, so a request whose id is already running is dropped without any callback.
 * The id is freed once its send ends, whether it succeeded or failed.
 */
package com.quanoro.nativeapp

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

object MessageSendQueue {
    data class TextRequest(
        val chatId: String,
        val text: String,
        val replyToId: String?,
        val clientMessageId: String,
        val tapStartedAtMs: Long = System.currentTimeMillis(),
    )

    data class StoryReplyRequest(
        val chatId: String,
        val storyId: String,
        val text: String,
        val clientMessageId: String,
        val tapStartedAtMs: Long = System.currentTimeMillis(),
    )

    interface Callback {
        fun onSending(request: TextRequest)
        fun onSent(request: TextRequest, message: KrewMessage)
        fun onFailed(request: TextRequest, error: Throwable)
    }

    interface StoryReplyCallback {
        fun onSending(request: StoryReplyRequest)
        fun onSent(request: StoryReplyRequest, result: KrewApi.StoryReplyResult)
        fun onFailed(request: StoryReplyRequest, error: Throwable)
    }

    /**
     * SupervisorJob keeps one failed send from cancelling the others, and callbacks run on IO
     * threads.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Holds the ids of sends still running, for both request kinds, and every access locks on the
     * set itself.
     */
    private val inFlight = mutableSetOf<String>()

    fun enqueue(api: KrewApi, request: TextRequest, callback: Callback) {
        synchronized(inFlight) {
            // A second request with a running id returns here without launching a coroutine or
            // calling back.
            if (!inFlight.add(request.clientMessageId)) return
        }
        scope.launch {
            callback.onSending(request)
            try {
                // getOrThrow rethrows a failed result so that it reaches onFailed, and an
                // exception thrown by onSent also ends up there.
                val message = api.sendMessage(request.chatId, request.text, request.replyToId, request.clientMessageId).getOrThrow()
                callback.onSent(request, message)
            } catch (error: Throwable) {
                callback.onFailed(request, error)
            } finally {
                // Freeing the id lets a later request with the same id run.
                synchronized(inFlight) { inFlight.remove(request.clientMessageId) }
            }
        }
    }

    fun enqueueStoryReply(api: KrewApi, request: StoryReplyRequest, callback: StoryReplyCallback) {
        synchronized(inFlight) {
            if (!inFlight.add(request.clientMessageId)) return
        }
        scope.launch {
            callback.onSending(request)
            try {
                // This result is used directly, so only a thrown exception counts as a failure.
                val result = api.replyToStory(request.chatId, request.storyId, request.text, request.clientMessageId)
                callback.onSent(request, result)
            } catch (error: Throwable) {
                callback.onFailed(request, error)
            } finally {
                synchronized(inFlight) { inFlight.remove(request.clientMessageId) }
            }
        }
    }
}
