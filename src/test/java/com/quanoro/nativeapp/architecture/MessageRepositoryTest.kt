/*
 * Runs MessageRepository against the stub chat server. A sent text must reach the server, and its
 * Room row must turn "sent" and carry the server's message id. A send while the server is offline
 * must leave the row "failed" and refuse reactions and edits on it. Draining pending messages must
 * go on past one that fails.
 */
package com.quanoro.nativeapp.architecture

import android.app.Application
import com.quanoro.nativeapp.architecture.data.repository.MessageRepository
import com.quanoro.stub.ArchRoutes
import com.quanoro.stub.KrewStub
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class MessageRepositoryTest {
    @Test
    fun sentMessageIsStoredByTheServerAndShownSentAndAServerFailureLeavesItFailed() = runBlocking {
        val graph = ArchTestGraph(RuntimeEnvironment.getApplication())
        val chat = ArchRoutes.chat("u1", "u2")
        val messages = MessageRepository(graph.session, graph.databases, graph.api, graph.legacyApi, graph.importer)
        // Returns the Room row only while its status equals the one asked for, and null otherwise,
        // so it serves as the condition passed to eventually.
        fun row(key: String, status: String) = runBlocking { graph.db.messageDao().find(graph.scope, chat.id, key) }?.takeIf { it.status == status }

        // sendText returns before delivery is confirmed. Its stableKey is the key later used to
        // find the row.
        val sent = messages.sendText(chat.id, "hello")
        val row = eventually { row(sent.stableKey, "sent") }
        // chat.messages is the server's own list, so this checks that exactly one copy arrived.
        // The next line checks that its id was written back to the row.
        assertEquals(listOf("hello"), chat.messages.map { it.getString("text") })
        assertEquals(chat.messages.single().getString("id"), row.serverMessageId)

        // With the server offline, the next send cannot reach chat.messages.
        KrewStub.online = false
        val lost = messages.sendText(chat.id, "lost")
        eventually { row(lost.stableKey, "failed") }
        // The server still holds one message, so the failed send never reached it.
        assertEquals(1, chat.messages.size)
        // React and edit both fail on a failed message. The final assertion confirms that neither
        // one changed the row's text or reactionsJson.
        assertTrue(messages.react(chat.id, lost.stableKey, "👍").isFailure)
        assertTrue(messages.edit(chat.id, lost.stableKey, "edited").isFailure)
        assertEquals("lost" to null, row(lost.stableKey, "failed")?.let { it.text to it.reactionsJson })
    }

    @Test
    fun drainingPendingMessagesSendsThoseAfterOneThatFails() = runBlocking {
        val graph = ArchTestGraph(RuntimeEnvironment.getApplication())
        val chat = ArchRoutes.chat("u1", "u2")
        // a scope that never runs leaves the messages pending, as when the app stopped before sending them
        val messages = MessageRepository(graph.session, graph.databases, graph.api, graph.legacyApi, graph.importer, CoroutineScope(Job().apply { cancel() }))
        // This chat id does not exist on the server, so sending this pending message fails.
        messages.sendText("c-gone", "to a chat the server no longer has")
        // The pause keeps the two messages from sharing a millisecond timestamp, so the failing
        // one is older than "later".
        Thread.sleep(5)
        messages.sendText(chat.id, "later")
        // drainPending reports failure because of the first message, yet the second one is still
        // delivered.
        assertTrue(messages.drainPending().isFailure)
        assertEquals(listOf("later"), chat.messages.map { it.getString("text") })
    }
}
