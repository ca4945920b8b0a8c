/*
 * Starts a RealtimeCoordinator and waits until the stub server reports u1 connected. It then posts
 * a message as u2 and checks that the pushed message becomes a Room row for the chat that is not
 * marked fromMe.
 */
package com.quanoro.nativeapp.architecture

import android.app.Application
import com.quanoro.nativeapp.architecture.realtime.RealtimeCoordinator
import com.quanoro.nativeapp.architecture.data.repository.MessageRepository
import com.quanoro.stub.ArchRoutes
import com.quanoro.stub.KrewStub
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class RealtimeCoordinatorTest {
    @Test
    fun serverPushedMessageBecomesARoomRow() {
        val graph = ArchTestGraph(RuntimeEnvironment.getApplication())
        val chat = ArchRoutes.chat("u1", "u2")
        val messages = MessageRepository(graph.session, graph.databases, graph.api, graph.legacyApi, graph.importer)
        val coordinator = RealtimeCoordinator(graph.session, graph.legacyApi, graph.api, graph.chats, messages, graph.users)
        coordinator.start()
        // takeIf turns false into null, so the wait lasts until u1 is connected. A message posted
        // before then could be pushed while u1 has no connection.
        eventually { KrewStub.connected("u1").takeIf { it } }

        ArchRoutes.post(chat.id, "u2", "pushed hello")
        // Only the first page of ten rows is searched, which covers a new chat holding this single
        // message.
        val row = eventually { runBlocking { graph.db.messageDao().page(graph.scope, chat.id, 10, 0) }.firstOrNull { it.text == "pushed hello" } }
        // The sender is u2, so the stored row must not count as sent by this side.
        assertFalse(row.fromMe)
        coordinator.disconnect()
    }
}
