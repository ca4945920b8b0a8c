/*
 * Checks that the chat sync worker copies a chat from the in-memory stub server into the Room
 * database. The worker is built through the application's own worker factory. The stored row must
 * have the title "Bea" and the last message "hi Ana".
 */
package com.quanoro.nativeapp.architecture

import androidx.work.Data
import androidx.work.ListenableWorker
import androidx.work.WorkerParameters
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor
import com.google.common.util.concurrent.Futures
import com.quanoro.nativeapp.KrewApplication
import com.quanoro.nativeapp.architecture.sync.ChatSyncWorker
import com.quanoro.stub.ArchRoutes
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.util.UUID
import java.util.concurrent.Executors

@RunWith(RobolectricTestRunner::class)
class ChatSyncWorkerTest {
    @Test
    fun pullsChatsFromTheServerIntoRoom() = runBlocking {
        val app = RuntimeEnvironment.getApplication() as KrewApplication
        val graph = ArchTestGraph(app)
        val chat = ArchRoutes.chat("u1", "u2")
        // Posting as u2 gives the chat a last message on the server before the worker runs.
        ArchRoutes.post(chat.id, "u2", "hi Ana")

        val executor = Executors.newSingleThreadExecutor()
        // WorkerParameters is built by hand, with one single-thread executor as both the
        // background executor and the task executor. The two lambdas are the progress and
        // foreground updaters, and they complete at once.
        val params = WorkerParameters(
            UUID.randomUUID(), Data.EMPTY, emptyList(), WorkerParameters.RuntimeExtras(), 0, 0, executor, WorkManagerTaskExecutor(executor),
            app.workerFactory, { _, _, _ -> Futures.immediateVoidFuture() }, { _, _, _ -> Futures.immediateVoidFuture() },
        )
        // Going through app.workerFactory gives the worker the same construction path the app
        // uses. The cast throws if the factory returns another type.
        val worker = app.workerFactory.createWorker(app, ChatSyncWorker::class.java.name, params) as ChatSyncWorker
        // doWork is awaited inside runBlocking, so the sync has finished before the Room read
        // below.
        assertEquals(ListenableWorker.Result.success(), worker.doWork())
        val stored = graph.db.chatDao().get(graph.scope, chat.id)
        assertEquals("Bea" to "hi Ana", stored?.title to stored?.lastMessage)
    }
}
