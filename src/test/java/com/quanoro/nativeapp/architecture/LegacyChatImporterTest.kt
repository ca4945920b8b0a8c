/*
 * Seeds one chat with one message in the legacy KrewLocalStore cache of the active profile. It
 * then checks that the first importIfNeeded call copies both into Room, and that a second call for
 * the same profile reports AlreadyImported.
 */
package com.quanoro.nativeapp.architecture

import android.app.Application
import com.quanoro.nativeapp.KrewLocalStore
import com.quanoro.nativeapp.architecture.data.migration.LegacyChatImporter.ImportResult
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class LegacyChatImporterTest {
    @Test
    fun movesLegacyChatsIntoRoomOnce() = runBlocking {
        val graph = ArchTestGraph(RuntimeEnvironment.getApplication())
        // The timestamp is one minute in the past. Each field is written under both its camelCase
        // and its snake_case key, so the test holds whichever spelling the importer reads.
        val at = System.currentTimeMillis() - 60_000
        val message = JSONObject().put("id", "m-legacy").put("text", "from the old cache").put("fromMe", false).put("from_me", false)
            .put("createdAtMs", at).put("created_at_ms", at).put("time", "")
        KrewLocalStore(graph.context, graph.session.activeProfileId).saveChat(
            JSONObject().put("id", "c-legacy").put("user", JSONObject().put("id", "u2").put("name", "Bea").put("handle", "bea"))
                .put("unread", 0).put("lastMessage", "from the old cache").put("last_message", "from the old cache").put("time", "")
                .put("latestMessageTimestamp", at).put("latest_message_timestamp", at).put("messages", JSONArray().put(message)),
        )

        // Imported(1, 1) is expected from a cache holding one chat whose messages array has one
        // element.
        assertEquals(ImportResult.Imported(1, 1), graph.importer.importIfNeeded(graph.session.activeProfileId))
        assertEquals("Bea", graph.db.chatDao().get(graph.scope, "c-legacy")?.title)
        assertEquals("from the old cache", graph.db.messageDao().find(graph.scope, "c-legacy", "m-legacy")?.text)
        // The legacy cache is not cleared between the two calls, so this result comes from the
        // importer remembering the first import for this profile id.
        assertEquals(ImportResult.AlreadyImported, graph.importer.importIfNeeded(graph.session.activeProfileId))
    }
}
