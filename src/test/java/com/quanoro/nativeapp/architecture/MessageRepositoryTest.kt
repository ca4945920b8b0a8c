package com.quanoro.nativeapp.architecture

import android.app.Application
import com.quanoro.nativeapp.architecture.data.repository.MessageRepository
import com.quanoro.stub.ArchRoutes
import com.quanoro.stub.KrewStub
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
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
        fun row(key: String, status: String) = runBlocking { graph.db.messageDao().find(graph.scope, chat.id, key) }?.takeIf { it.status == status }

        val sent = messages.sendText(chat.id, "hello")
        val row = eventually { row(sent.stableKey, "sent") }
        assertEquals(listOf("hello"), chat.messages.map { it.getString("text") })
        assertEquals(chat.messages.single().getString("id"), row.serverMessageId)

        KrewStub.online = false
        val lost = messages.sendText(chat.id, "lost")
        eventually { row(lost.stableKey, "failed") }
        assertEquals(1, chat.messages.size)
    }
}
