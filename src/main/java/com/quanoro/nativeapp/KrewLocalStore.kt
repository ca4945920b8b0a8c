/*
 * Stores chats, messages and stories as JSON text in one SQLite database per profile, with columns
 * copied out of the JSON for ordering, identity lookups and unique indexes. Every public write
 * goes through writeWithRetry, which runs the work in a single transaction. Saving a chat follows
 * a fixed order: it records tombstones for removed message ids, then saves messages (skipping
 * tombstoned ids), then replaces the chat row with its messages array emptied. Stories can be
 * found by three ids (row id, server id and local id). story_deletions tombstones block re-saving,
 * and saveStoryLocked folds every matching row, plus one likely duplicate, into a single merged
 * row. The loaders rebuild the JSON, attaching each chat's messages, hiding expired messages and
 * collapsing story duplicates.
 */
package com.quanoro.nativeapp

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import android.database.sqlite.SQLiteReadOnlyDatabaseException
import android.util.Log
import org.json.JSONArray
import org.json.JSONObject

/**
 * Each profile scope gets its own database file, named by databaseName; a null or blank scope uses
 * the shared "unscoped" file.
 */
class KrewLocalStore(context: Context, profileScope: String? = null) :
    SQLiteOpenHelper(context.applicationContext, databaseName(profileScope), null, DB_VERSION) {
    /**
     * Used by writeWithRetry to delete this helper's database file.
     */
    private val appContext = context.applicationContext

    /**
     * A fresh database gets every table at the current schema at once, so none of the onUpgrade
     * steps run for it.
     */
    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL("""
            CREATE TABLE chats (
                id TEXT PRIMARY KEY,
                json TEXT NOT NULL,
                pinned INTEGER NOT NULL DEFAULT 0,
                pin_order INTEGER,
                latest_message_timestamp INTEGER NOT NULL DEFAULT 0,
                sort_order INTEGER NOT NULL DEFAULT 0,
                updated_at INTEGER NOT NULL DEFAULT 0
            )
        """.trimIndent())
        createMessagesTable(db)
        createMessageDeletionsTable(db)
        createStoriesTable(db)
        createStoryDeletionsTable(db)
    }

    /**
     * Each step runs only when oldVersion is below its number, so a database several versions
     * behind runs every later step in order; e.g. oldVersion 3 runs steps 4, 5, 6 and 7. The IF
     * NOT EXISTS tables and addColumnIfMissing make a step harmless when an earlier step already
     * built what it adds.
     */
    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        // Version 2 moves messages out of each chat's JSON into their own table.
        if (oldVersion < 2) {
            createMessagesTable(db)
            createMessageDeletionsTable(db) // the backfill reads the tombstones
            backfillMessagesFromChatJson(db)
        }
        // The columns must exist before createMessageIndexes can index them. When step 2 has just
        // created the table, it already has them and these calls do nothing.
        if (oldVersion < 3) {
            addColumnIfMissing(db, "messages", "server_message_id", "TEXT")
            addColumnIfMissing(db, "messages", "client_message_id", "TEXT")
            addColumnIfMissing(db, "messages", "status", "TEXT")
            addColumnIfMissing(db, "messages", "created_at", "INTEGER NOT NULL DEFAULT 0")
            createMessageIndexes(db)
            backfillMessageIdentityColumns(db)
        }
        // After step 2 the chat JSON holds an empty messages array, so the backfill's latest
        // timestamp comes from MAX(created_at) in the messages table.
        if (oldVersion < 4) {
            addColumnIfMissing(db, "chats", "pinned", "INTEGER NOT NULL DEFAULT 0")
            addColumnIfMissing(db, "chats", "pin_order", "INTEGER")
            addColumnIfMissing(db, "chats", "latest_message_timestamp", "INTEGER NOT NULL DEFAULT 0")
            backfillChatOrderColumns(db)
        }
        if (oldVersion < 5) {
            createStoriesTable(db)
        }
        if (oldVersion < 6) {
            // IF NOT EXISTS makes this a no-op for databases where step 2 already created the
            // table.
            createMessageDeletionsTable(db)
        }
        if (oldVersion < 7) {
            createStoryDeletionsTable(db)
        }
    }

    /**
     * json holds the full message. The other columns repeat values pulled from it so they can be
     * indexed and sorted.
     */
    private fun createMessagesTable(db: SQLiteDatabase) {
        db.execSQL("""
            CREATE TABLE IF NOT EXISTS messages (
                id TEXT PRIMARY KEY,
                chat_id TEXT NOT NULL,
                server_message_id TEXT,
                client_message_id TEXT,
                status TEXT,
                created_at INTEGER NOT NULL DEFAULT 0,
                json TEXT NOT NULL,
                sort_order INTEGER NOT NULL DEFAULT 0,
                updated_at INTEGER NOT NULL DEFAULT 0
            )
        """.trimIndent())
        createMessageIndexes(db)
    }

    /**
     * The partial unique indexes only constrain non-null ids. Server ids are unique across all
     * chats, and client ids are unique within one chat. With CONFLICT_REPLACE inserts, SQLite
     * deletes any other row that collides on either index, so a second row with a known server or
     * client id replaces the first.
     */
    private fun createMessageIndexes(db: SQLiteDatabase) {
        db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS idx_messages_server_unique ON messages(server_message_id) WHERE server_message_id IS NOT NULL")
        db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS idx_messages_chat_client_unique ON messages(chat_id, client_message_id) WHERE client_message_id IS NOT NULL")
        // Matches the ORDER BY in loadMessagesJson.
        db.execSQL("CREATE INDEX IF NOT EXISTS idx_messages_chat_order ON messages(chat_id, created_at ASC, sort_order ASC, updated_at ASC)")
    }

    /**
     * One tombstone per chat and message id. The message_id may be a row id, server id or client
     * id.
     */
    private fun createMessageDeletionsTable(db: SQLiteDatabase) {
        db.execSQL("""
            CREATE TABLE IF NOT EXISTS message_deletions (
                chat_id TEXT NOT NULL,
                message_id TEXT NOT NULL,
                deleted_at INTEGER NOT NULL DEFAULT 0,
                PRIMARY KEY (chat_id, message_id)
            )
        """.trimIndent())
    }

    /**
     * removeStory keeps rows with upload_status 'deleted' rather than deleting them.
     */
    private fun createStoriesTable(db: SQLiteDatabase) {
        db.execSQL("""
            CREATE TABLE IF NOT EXISTS stories (
                id TEXT PRIMARY KEY,
                server_story_id TEXT,
                local_story_id TEXT,
                upload_status TEXT NOT NULL DEFAULT 'active',
                created_at INTEGER NOT NULL DEFAULT 0,
                expires_at INTEGER NOT NULL DEFAULT 0,
                json TEXT NOT NULL,
                updated_at INTEGER NOT NULL DEFAULT 0
            )
        """.trimIndent())
        // Same partial-unique pattern as messages: stories without a server or local id can
        // coexist, but two rows never share one.
        db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS idx_stories_server_unique ON stories(server_story_id) WHERE server_story_id IS NOT NULL")
        db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS idx_stories_local_unique ON stories(local_story_id) WHERE local_story_id IS NOT NULL")
        db.execSQL("CREATE INDEX IF NOT EXISTS idx_stories_order ON stories(created_at DESC, updated_at DESC)")
    }

    /**
     * One tombstone per id of a removed story, whichever id kind it is.
     */
    private fun createStoryDeletionsTable(db: SQLiteDatabase) {
        db.execSQL("""
            CREATE TABLE IF NOT EXISTS story_deletions (
                story_id TEXT PRIMARY KEY,
                deleted_at INTEGER NOT NULL DEFAULT 0
            )
        """.trimIndent())
    }

    /**
     * Pinned chats come first, ordered by pin_order with sort_order as fallback. Unpinned chats
     * follow, newest latest_message_timestamp first. Each CASE yields 0 for the other group, so it
     * only orders within its own group. Ties fall back to sort_order, then the most recent
     * updated_at. Example: a pinned chat with null pin_order and sort_order 5 sorts as 5.
     */
    fun loadChatsJson(includeMessages: Boolean = true): JSONArray {
        val chats = JSONArray()
        readableDatabase.query(
            "chats",
            arrayOf("json"),
            null,
            null,
            null,
            null,
            "pinned DESC, CASE WHEN pinned = 1 THEN COALESCE(pin_order, sort_order) ELSE 0 END ASC, CASE WHEN pinned = 0 THEN latest_message_timestamp ELSE 0 END DESC, sort_order ASC, updated_at DESC"
        ).use { cursor ->
            while (cursor.moveToNext()) {
                // A row whose JSON fails to parse, or whose messages fail to load, is dropped from
                // the result instead of failing the whole load.
                runCatching {
                    val chat = JSONObject(cursor.getString(0))
                    // Stored chat JSON always has an empty messages array, so messages come only
                    // from the messages table. Passing false skips one query per chat.
                    chat.put("messages", if (includeMessages) loadMessagesJson(chat.optString("id")) else JSONArray())
                    chats.put(chat)
                }
            }
        }
        return chats
    }

    /**
     * Returns null both when no row exists and when its JSON cannot be parsed.
     */
    fun loadChatJson(id: String): JSONObject? {
        readableDatabase.query("chats", arrayOf("json"), "id = ?", arrayOf(id), null, null, null, "1").use { cursor ->
            if (cursor.moveToFirst()) {
                return runCatching {
                    JSONObject(cursor.getString(0)).also { chat ->
                        chat.put("messages", loadMessagesJson(chat.optString("id")))
                    }
                }.getOrNull()
            }
        }
        return null
    }

    fun loadMessagesJson(chatId: String): JSONArray {
        val messages = JSONArray()
        // A blank id returns an empty array without querying.
        if (chatId.isBlank()) return messages
        readableDatabase.query(
            "messages",
            arrayOf("json"),
            "chat_id = ?",
            arrayOf(chatId),
            null,
            null,
            "created_at ASC, sort_order ASC, updated_at ASC"
        ).use { cursor ->
            while (cursor.moveToNext()) {
                runCatching {
                    val message = JSONObject(cursor.getString(0))
                    // A missing or non-positive messageExpiresAtMs means the message never
                    // expires. Otherwise it is returned only while that time is in the future.
                    // Expired rows stay in the table and are only hidden here.
                    val expiresAt = message.optLong("messageExpiresAtMs", 0L)
                    if (expiresAt <= 0L || expiresAt > System.currentTimeMillis()) {
                        messages.put(message)
                    }
                }
            }
        }
        return messages
    }

    /**
     * Reads all stories not marked deleted. It groups them by local id, else server id, else row
     * id, and keeps one story per group: the highest storyVisibleRank, with the later createdAtMs
     * breaking ties. The result is sorted newest first. Example: two rows sharing local id L1, one
     * 'uploading' (rank 1) and one 'active' with a server id (rank 4), return only the active one.
     */
    fun loadStoriesJson(): JSONArray {
        val stories = mutableListOf<JSONObject>()
        readableDatabase.query(
            "stories",
            arrayOf("json"),
            "upload_status != ?",
            arrayOf("deleted"),
            null,
            null,
            "created_at DESC, updated_at DESC"
        ).use { cursor ->
            while (cursor.moveToNext()) {
                runCatching { stories.add(JSONObject(cursor.getString(0))) }
            }
        }
        return JSONArray().also { array ->
            stories
                .groupBy { story ->
                    story.storyString("localStoryId", "local_story_id")
                        ?: story.storyString("serverStoryId", "server_story_id")
                        ?: story.optString("id")
                }
                .mapNotNull { (_, group) ->
                    group.maxWithOrNull(
                        compareBy<JSONObject> { story -> story.storyVisibleRank() }
                            .thenBy { story -> story.storyLongOrZero("createdAtMs", "created_at_ms") }
                    )
                }
                .sortedByDescending { story -> story.storyLongOrZero("createdAtMs", "created_at_ms") }
                .forEach(array::put)
        }
    }

    /**
     * The whole payload is written in one transaction. Each chat's index in the array becomes its
     * sort_order, so the array order is kept. Chats missing from the payload are not removed here;
     * removeChats does that.
     */
    fun saveSocial(social: JSONObject) {
        val chats = social.optJSONArray("chats") ?: JSONArray()
        val stories = social.optJSONArray("stories") ?: JSONArray()
        writeWithRetry { db ->
            for (index in 0 until chats.length()) {
                chats.optJSONObject(index)?.let { chat -> saveChatLocked(db, chat, index) }
            }
            saveStoriesLocked(db, stories)
        }
    }

    fun saveStory(story: JSONObject) {
        writeWithRetry { db -> saveStoryLocked(db, story) }
    }

    /**
     * A soft delete. It gathers every id, server id and local id of each matching row, so later
     * saves under any of these aliases are blocked. Example: removing "s1" from a row with id
     * "local-story-9" and local id "L1" tombstones all three ids.
     */
    fun removeStory(storyId: String) {
        if (storyId.isBlank()) return
        writeWithRetry { db ->
            val stableIds = mutableSetOf(storyId)
            db.query(
                "stories",
                arrayOf("id", "server_story_id", "local_story_id"),
                "id = ? OR server_story_id = ? OR local_story_id = ?",
                arrayOf(storyId, storyId, storyId),
                null,
                null,
                null
            ).use { cursor ->
                while (cursor.moveToNext()) {
                    for (column in 0 until 3) {
                        // NULL columns and the literal text "null" are not recorded as ids.
                        cursor.getString(column)?.takeIf { it.isNotBlank() && it != "null" }?.let(stableIds::add)
                    }
                }
            }
            // All tombstones from one call share a single timestamp.
            val now = System.currentTimeMillis()
            for (stableId in stableIds) {
                db.insertWithOnConflict(
                    "story_deletions",
                    null,
                    ContentValues().apply {
                        put("story_id", stableId)
                        put("deleted_at", now)
                    },
                    SQLiteDatabase.CONFLICT_REPLACE
                )
            }
            val values = ContentValues().apply {
                put("upload_status", "deleted")
                put("updated_at", now)
            }
            // Rows stay but are hidden, because loadStoriesJson and findLikelyStoryDuplicate both
            // filter out 'deleted'.
            db.update("stories", values, "id = ? OR server_story_id = ? OR local_story_id = ?", arrayOf(storyId, storyId, storyId))
        }
    }

    /**
     * The tombstones must be cleared before saveStoryLocked runs, because it returns early when
     * any of the story's keys is tombstoned.
     */
    fun restoreStory(story: JSONObject) {
        writeWithRetry { db ->
            val id = story.optString("id")
            // An id without the "local-story-" prefix is treated as a server id, the same rule
            // saveStoryLocked uses.
            val serverId = story.storyString("serverStoryId", "server_story_id") ?: id.takeIf {
                it.isNotBlank() && !it.startsWith("local-story-")
            }
            val localId = story.storyString("localStoryId", "local_story_id")
            val keys = listOf(id, serverId, localId).filterNotNull().filter { it.isNotBlank() && it != "null" }.toSet()
            if (keys.isNotEmpty()) {
                // Builds "story_id IN (?, ?, …)" with one placeholder per key.
                val placeholders = keys.joinToString(prefix = "story_id IN (", postfix = ")") { "?" }
                db.delete("story_deletions", placeholders, keys.toTypedArray())
            }
            saveStoryLocked(db, story)
        }
    }

    /**
     * Reads the tombstones written by removeStory.
     */
    fun deletedStoryIds(): Set<String> = readableDatabase.deletedStoryIds()

    /**
     * A hard delete that matches any id column and writes no tombstone, so a later sync can store
     * the story again.
     */
    fun deleteStory(storyId: String) {
        if (storyId.isBlank()) return
        writeWithRetry { db ->
            db.delete("stories", "id = ? OR server_story_id = ? OR local_story_id = ?", arrayOf(storyId, storyId, storyId))
        }
    }

    /**
     * Unlike deleteStory, this matches only the row id, leaving aliases stored in other rows.
     */
    fun deleteStoryRowById(storyId: String) {
        if (storyId.isBlank()) return
        writeWithRetry { db ->
            db.delete("stories", "id = ?", arrayOf(storyId))
        }
    }

    /**
     * Empties every table in one transaction but keeps the database file.
     */
    fun clearProfileScopedState() {
        writeWithRetry { db ->
            db.delete("message_deletions", null, null)
            db.delete("messages", null, null)
            db.delete("chats", null, null)
            db.delete("stories", null, null)
            db.delete("story_deletions", null, null)
        }
    }

    /**
     * The existence check only compares the row id. A message that matches by server or client id
     * still reaches saveMessagesLocked, where tombstone filtering and the unique indexes apply.
     */
    fun saveIncomingMessage(chatId: String, message: JSONObject) {
        writeWithRetry { db ->
            val exists = db.rawQuery(
                "SELECT 1 FROM messages WHERE chat_id = ? AND id = ? LIMIT 1",
                arrayOf(chatId, message.optString("id"))
            ).use { it.moveToFirst() }
            if (!exists) {
                saveMessagesLocked(db, chatId, JSONArray().put(message))
            }
        }
    }

    /**
     * The default -1 keeps the chat's stored sort_order, or uses Int.MAX_VALUE / 2 for a new chat.
     */
    fun saveChat(chat: JSONObject, sortOrder: Int = -1) {
        writeWithRetry { db -> saveChatLocked(db, chat, sortOrder) }
    }

    /**
     * For each chat, removes its messages, its message tombstones and its row. No tombstone is
     * kept for the chat itself.
     */
    fun removeChats(ids: Set<String>) {
        if (ids.isEmpty()) return
        writeWithRetry { db ->
            for (id in ids) {
                db.delete("messages", "chat_id = ?", arrayOf(id))
                db.delete("message_deletions", "chat_id = ?", arrayOf(id))
                db.delete("chats", "id = ?", arrayOf(id))
            }
        }
    }

    /**
     * Ids are trimmed, and blank or "null" ids are dropped before anything is written. Each id
     * gets a tombstone and deletes rows matching it as row id, server id or client id. Later saves
     * carrying that id in any of those roles are then skipped by saveMessagesLocked.
     */
    fun removeMessages(chatId: String, ids: Set<String>) {
        val safeIds = ids.map { it.trim() }.filter { it.isNotBlank() && it != "null" }.toSet()
        if (chatId.isBlank() || safeIds.isEmpty()) return
        writeWithRetry { db ->
            val deletedAt = System.currentTimeMillis()
            for (id in safeIds) {
                db.insertWithOnConflict(
                    "message_deletions",
                    null,
                    ContentValues().apply {
                        put("chat_id", chatId)
                        put("message_id", id)
                        put("deleted_at", deletedAt)
                    },
                    SQLiteDatabase.CONFLICT_REPLACE
                )
                db.delete(
                    "messages",
                    "chat_id = ? AND (id = ? OR server_message_id = ? OR client_message_id = ?)",
                    arrayOf(chatId, id, id, id)
                )
            }
        }
    }

    /**
     * Counts stored rows, including expired ones that loadMessagesJson would hide.
     */
    fun messageCount(chatId: String): Int {
        if (chatId.isBlank()) return 0
        return readableDatabase.rawQuery(
            "SELECT COUNT(*) FROM messages WHERE chat_id = ?",
            arrayOf(chatId)
        ).use { cursor -> if (cursor.moveToFirst()) cursor.getInt(0) else 0 }
    }

    /**
     * Deletes rows without writing tombstones, so a later sync may store them again. Only
     * updated_at of the chat changes; latest_message_timestamp keeps its value.
     */
    fun clearChatMessages(chatId: String) {
        if (chatId.isBlank()) return
        writeWithRetry { db ->
            db.delete("messages", "chat_id = ?", arrayOf(chatId))
            db.update(
                "chats",
                ContentValues().apply { put("updated_at", System.currentTimeMillis()) },
                "id = ?",
                arrayOf(chatId)
            )
        }
    }

    /**
     * If the first attempt throws SQLiteReadOnlyDatabaseException, the helper is closed and this
     * profile's database file is deleted. The block then runs once more on a new, empty database
     * created through onCreate, so every stored chat, message and story for the profile is gone. A
     * second failure propagates to the caller.
     */
    private fun writeWithRetry(block: (SQLiteDatabase) -> Unit) {
        try {
            writeOnce(block)
        } catch (error: SQLiteReadOnlyDatabaseException) {
            close()
            appContext.deleteDatabase(databaseName)
            writeOnce(block)
        }
    }

    /**
     * setTransactionSuccessful is reached only when the block returns normally, so any exception
     * rolls back all of the block's writes.
     */
    private fun writeOnce(block: (SQLiteDatabase) -> Unit) {
        val db = writableDatabase
        db.beginTransaction()
        try {
            block(db)
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
    }

    /**
     * Order matters here: removed ids are tombstoned and deleted first, so the message save that
     * follows skips them even if the same payload still lists them. The chat row is written last,
     * so its timestamp can use the messages just saved.
     */
    private fun saveChatLocked(db: SQLiteDatabase, chat: JSONObject, sortOrder: Int) {
        val chatId = chat.optString("id")
        if (chatId.isBlank()) return
        val messages = chat.optJSONArray("messages") ?: JSONArray()
        val removed = chat.optJSONArray("removedMessageIds") ?: JSONArray()
        for (i in 0 until removed.length()) {
            val messageId = removed.optString(i)
            if (messageId.isBlank()) continue
            db.insertWithOnConflict(
                "message_deletions",
                null,
                ContentValues().apply {
                    put("chat_id", chatId)
                    put("message_id", messageId)
                    put("deleted_at", System.currentTimeMillis())
                },
                SQLiteDatabase.CONFLICT_REPLACE
            )
            // This delete matches row id or server id but not client id, unlike removeMessages.
            // The tombstone still blocks a later save by client id.
            db.delete("messages", "chat_id = ? AND (id = ? OR server_message_id = ?)", arrayOf(chatId, messageId, messageId))
        }
        saveMessagesLocked(db, chatId, messages)
        // A caller's non-negative position wins; otherwise the stored order is kept.
        val effectiveSortOrder = if (sortOrder >= 0) sortOrder else existingChatSortOrder(db, chatId)
        // Takes the larger of the chat's own field (camelCase key first) and the newest message
        // time. Example: chat says 1000 and the newest message was created at 1500, giving 1500.
        val latestTimestamp = maxOf(
            chat.optLong("latestMessageTimestamp", chat.optLong("latest_message_timestamp", 0L)),
            latestChatMessageTimestamp(db, chatId, messages)
        )
        db.insertWithOnConflict(
            "chats",
            null,
            ContentValues().apply {
                put("id", chatId)
                // The copy via toString leaves the caller's object untouched. The stored JSON
                // never holds messages.
                put("json", JSONObject(chat.toString()).put("messages", JSONArray()).toString())
                put("pinned", if (chat.optBoolean("pinned", false)) 1 else 0)
                // A missing, null or negative pin order is stored as NULL.
                chatPinOrder(chat)?.let { put("pin_order", it) }
                    ?: putNull("pin_order")
                put("latest_message_timestamp", latestTimestamp)
                put("sort_order", effectiveSortOrder)
                put("updated_at", System.currentTimeMillis())
            },
            SQLiteDatabase.CONFLICT_REPLACE
        )
    }

    /**
     * Entries that are not JSON objects are skipped.
     */
    private fun saveStoriesLocked(db: SQLiteDatabase, stories: JSONArray) {
        for (index in 0 until stories.length()) {
            stories.optJSONObject(index)?.let { story -> saveStoryLocked(db, story) }
        }
    }

    /**
     * Works on a deep copy of the input. When the id has no "local-story-" prefix it doubles as
     * the server id, so {"id":"s42"} gets server id "s42". The row id is the incoming id, else the
     * local id, else the server id, else a generated "local-story-<now>". Both camelCase and
     * snake_case id fields are then written into the JSON.
     */
    private fun saveStoryLocked(db: SQLiteDatabase, input: JSONObject) {
        val story = JSONObject(input.toString())
        val localId = story.storyString("localStoryId", "local_story_id")
        var serverId = story.storyString("serverStoryId", "server_story_id") ?: story.optString("id").takeIf {
            it.isNotBlank() && it != "null" && !it.startsWith("local-story-")
        }
        val incomingId = story.optString("id").takeIf { it.isNotBlank() && it != "null" }
        val storyId = incomingId ?: localId ?: serverId ?: "local-story-${System.currentTimeMillis()}"
        story.put("id", storyId)
        if (localId != null) {
            story.put("localStoryId", localId)
            story.put("local_story_id", localId)
        }
        if (serverId != null) {
            story.put("serverStoryId", serverId)
            story.put("server_story_id", serverId)
        }
        val possibleKeys = listOfNotNull(storyId, serverId, localId).toSet()
        val deletedIds = db.deletedStoryIds()
        // If any of the story's ids is tombstoned, the save is skipped and only a log line is
        // written.
        if (possibleKeys.any { deletedIds.contains(it) }) {
            Log.d("KrewStoryDelete", "refreshFilteredDeleted count=1 storyId=$storyId")
            return
        }
        // The first matched row becomes the base that the incoming fields overlay.
        val existingStories = findExistingStoryJsons(db, story, storyId, serverId, localId)
        val merged = mergeStoryJson(existingStories.firstOrNull(), story)
        // A missing status is stored as 'active'.
        val uploadStatus = merged.storyString("uploadStatus", "upload_status") ?: "active"
        val values = ContentValues().apply {
            put("id", merged.optString("id", storyId))
            put("server_story_id", merged.storyString("serverStoryId", "server_story_id"))
            put("local_story_id", merged.storyString("localStoryId", "local_story_id"))
            put("upload_status", uploadStatus)
            // storyLong falls back to the current time, so the created_at and expires_at columns
            // are never 0 from this path, even when the JSON lacks them.
            put("created_at", merged.storyLong("createdAtMs", "created_at_ms", "created_at"))
            put("expires_at", merged.storyLong("expiresAtMs", "expires_at_ms", "expires_at"))
            put("json", merged.toString())
            put("updated_at", System.currentTimeMillis())
        }
        val targetId = values.getAsString("id")
        // Other rows matched as aliases or duplicates are deleted, so their content survives only
        // in the merged row.
        for (existing in existingStories) {
            val existingId = existing.optString("id")
            if (existingId.isNotBlank() && existingId != targetId) {
                db.delete("stories", "id = ?", arrayOf(existingId))
            }
        }
        // REPLACE also removes any remaining row that collides on the id, server id or local id
        // unique index.
        db.insertWithOnConflict("stories", null, values, SQLiteDatabase.CONFLICT_REPLACE)
    }

    /**
     * Runs on whichever database it is called on: the readable one for the public method, the
     * write transaction's database inside saves.
     */
    private fun SQLiteDatabase.deletedStoryIds(): Set<String> {
        val ids = mutableSetOf<String>()
        query("story_deletions", arrayOf("story_id"), null, null, null, null, null).use { cursor ->
            while (cursor.moveToNext()) cursor.getString(0)?.takeIf(String::isNotBlank)?.let(ids::add)
        }
        return ids
    }

    /**
     * The probe object carries only an id, so findLikelyStoryDuplicate returns null for it and
     * only direct id-column matches are found.
     */
    private fun findExistingStoryJson(
        db: SQLiteDatabase,
        id: String,
        serverStoryId: String?,
        localStoryId: String?
    ): JSONObject? {
        return findExistingStoryJsons(db, JSONObject().put("id", id), id, serverStoryId, localStoryId).firstOrNull()
    }

    /**
     * Matches rows whose id column equals the row id, or the given server or local id when
     * present. At most one heuristic duplicate not already matched is then added, and the result
     * is de-duplicated by JSON id.
     */
    private fun findExistingStoryJsons(
        db: SQLiteDatabase,
        story: JSONObject,
        id: String,
        serverStoryId: String?,
        localStoryId: String?
    ): List<JSONObject> {
        val conditions = mutableListOf("id = ?")
        val args = mutableListOf(id)
        if (serverStoryId != null) {
            conditions.add("server_story_id = ?")
            args.add(serverStoryId)
        }
        if (localStoryId != null) {
            conditions.add("local_story_id = ?")
            args.add(localStoryId)
        }
        val matches = mutableListOf<JSONObject>()
        db.query("stories", arrayOf("json"), conditions.joinToString(" OR "), args.toTypedArray(), null, null, null).use { cursor ->
            while (cursor.moveToNext()) {
                runCatching { JSONObject(cursor.getString(0)) }.getOrNull()?.let(matches::add)
            }
        }
        val matchedIds = matches.map { it.optString("id") }.toSet()
        findLikelyStoryDuplicate(db, story, matchedIds)?.let(matches::add)
        return matches.distinctBy { it.optString("id") }
    }

    /**
     * Reached only when the candidate has a server id. It needs an owner id and scans every
     * non-deleted row, returning the first row that passes all filters. Example: candidate with
     * server id "s9", user "U17" and createdAt 1,000,000 matches a row with local id L1, user
     * "17", no server id and createdAt 1,300,000, because the 300,000 ms gap is under 10 minutes.
     */
    private fun findLikelyStoryDuplicate(
        db: SQLiteDatabase,
        story: JSONObject,
        excludedIds: Set<String>
    ): JSONObject? {
        val localId = story.storyString("localStoryId", "local_story_id")
        val serverId = story.storyString("serverStoryId", "server_story_id")
        if (localId == null && serverId == null) return null
        // A local-only copy without a server id has no safe identity to merge against.
        if (localId != null && serverId == null) return null
        val ownerId = story.storyString("userId", "user_id")?.normalizeStoryOwner() ?: return null
        val mediaType = story.storyString("mediaType", "media_type")
        val candidateCreatedAt = story.storyLongOrZero("createdAtMs", "created_at_ms", "created_at")
        db.query(
            "stories",
            arrayOf("json"),
            "upload_status != ?",
            arrayOf("deleted"),
            null,
            null,
            null
        ).use { cursor ->
            while (cursor.moveToNext()) {
                val existing = runCatching { JSONObject(cursor.getString(0)) }.getOrNull() ?: continue
                if (existing.optString("id") in excludedIds) continue
                val status = existing.storyString("uploadStatus", "upload_status") ?: "active"
                // Failed uploads and unknown statuses are never merged into.
                if (status !in setOf("local_uploading", "uploading", "active")) continue
                if (existing.storyString("userId", "user_id").orEmpty().normalizeStoryOwner() != ownerId) continue
                // A row whose server id differs from the candidate's is a different story.
                if (existing.storyString("serverStoryId", "server_story_id").let { it != null && it != serverId }) continue
                val existingMediaType = existing.storyString("mediaType", "media_type")
                // Media types must agree only when both are known.
                if (!mediaType.isNullOrBlank() && !existingMediaType.isNullOrBlank() && mediaType != existingMediaType) continue
                val existingCreatedAt = existing.storyLongOrZero("createdAtMs", "created_at_ms", "created_at")
                // 10 * 60 * 1000 = 600,000 ms. The window applies only when both times are known.
                if (
                    candidateCreatedAt > 0 &&
                    existingCreatedAt > 0 &&
                    kotlin.math.abs(candidateCreatedAt - existingCreatedAt) > 10 * 60 * 1000
                ) continue
                // At least one side must carry a local id; two server-only stories are never
                // treated as duplicates.
                if (existing.storyString("localStoryId", "local_story_id") == null && localId == null) continue
                return existing
            }
        }
        return null
    }

    /**
     * Starts from a copy of the stored JSON and overlays each incoming value unless it is JSON
     * null or prints as blank, so empty fields never erase stored ones. The stored local media
     * path, thumbnail path and local id are then restored over any incoming values.
     */
    private fun mergeStoryJson(existingJson: JSONObject?, incoming: JSONObject): JSONObject {
        if (existingJson == null) return incoming
        val merged = JSONObject(existingJson.toString())
        val keys = incoming.keys()
        while (keys.hasNext()) {
            val key = keys.next()
            val value = incoming.opt(key)
            if (value != null && value != JSONObject.NULL && value.toString().isNotBlank()) {
                merged.put(key, value)
            }
        }
        existingJson.storyString("localMediaPath", "local_media_path")?.let {
            merged.put("localMediaPath", it)
            merged.put("local_media_path", it)
        }
        existingJson.storyString("localThumbnailPath", "local_thumbnail_path")?.let {
            merged.put("localThumbnailPath", it)
            merged.put("local_thumbnail_path", it)
        }
        existingJson.storyString("localStoryId", "local_story_id")?.let {
            merged.put("localStoryId", it)
            merged.put("local_story_id", it)
        }
        return merged
    }

    /**
     * Returns the first key whose trimmed value is non-blank and not the text "null". Example:
     * {"localStoryId":" ","local_story_id":"L1"} gives "L1".
     */
    private fun JSONObject.storyString(vararg keys: String): String? {
        for (key in keys) {
            optString(key).trim().takeIf(String::isNotBlank)?.let { value ->
                if (value != "null") return value
            }
        }
        return null
    }

    /**
     * Returns the first positive value among the keys; if none is positive, returns the current
     * time.
     */
    private fun JSONObject.storyLong(vararg keys: String): Long {
        for (key in keys) {
            val value = optLong(key, 0L)
            if (value > 0L) return value
        }
        return System.currentTimeMillis()
    }

    /**
     * Same lookup as storyLong, but falls back to 0 so callers can tell a missing time apart.
     */
    fun JSONObject.storyLongOrZero(vararg keys: String): Long {
        for (key in keys) {
            val value = optLong(key, 0L)
            if (value > 0L) return value
        }
        return 0L
    }

    /**
     * A story counts as server-backed if it has a server id field or an id without the
     * "local-story-" prefix. Example: active with id "s1" ranks 4; active with id "local-story-5"
     * and no server id ranks 3. Statuses not listed, such as "deleted", rank 0.
     */
    private fun JSONObject.storyVisibleRank(): Int {
        val status = storyString("uploadStatus", "upload_status") ?: "active"
        val id = optString("id")
        val hasServerId = storyString("serverStoryId", "server_story_id") != null ||
            (id.isNotBlank() && !id.startsWith("local-story-"))
        return when {
            status == "active" && hasServerId -> 4
            status == "active" -> 3
            status == "failed" -> 2
            status == "uploading" || status == "local_uploading" -> 1
            else -> 0
        }
    }

    /**
     * Strips a leading "u" and then a leading "U". An all-digit remainder is returned as "u" plus
     * the digits. Examples: "U17" and "17" both give "u17"; "user1" leaves "ser1", which is not
     * all digits, so "user1" is returned unchanged.
     */
    private fun String.normalizeStoryOwner(): String {
        val trimmed = trim()
        val withoutPrefix = trimmed.removePrefix("u").removePrefix("U")
        return if (withoutPrefix.isNotBlank() && withoutPrefix.all(Char::isDigit)) "u$withoutPrefix" else trimmed
    }

    /**
     * The first branch whose key is present and non-null decides. A negative "pinOrder" therefore
     * yields null without falling back to "pin_order".
     */
    private fun chatPinOrder(chat: JSONObject): Int? {
        return when {
            chat.has("pinOrder") && !chat.isNull("pinOrder") -> chat.optInt("pinOrder").takeIf { it >= 0 }
            chat.has("pin_order") && !chat.isNull("pin_order") -> chat.optInt("pin_order").takeIf { it >= 0 }
            else -> null
        }
    }

    /**
     * First tries the messages being saved. messageCreatedAt returns now plus the index when a
     * message lacks a timestamp, so any message object yields a positive value. The stored
     * MAX(created_at) and then the chat's stored column are used only when the array holds no
     * objects.
     */
    private fun latestChatMessageTimestamp(db: SQLiteDatabase, chatId: String, messages: JSONArray): Long {
        var latest = 0L
        for (index in 0 until messages.length()) {
            messages.optJSONObject(index)?.let { message ->
                latest = maxOf(latest, message.messageCreatedAt(index))
            }
        }
        if (latest > 0L) return latest
        db.query(
            "messages",
            arrayOf("MAX(created_at)"),
            "chat_id = ?",
            arrayOf(chatId),
            null,
            null,
            null
        ).use { cursor ->
            if (cursor.moveToFirst()) {
                latest = cursor.getLong(0)
            }
        }
        if (latest > 0L) return latest
        db.query(
            "chats",
            arrayOf("latest_message_timestamp"),
            "id = ?",
            arrayOf(chatId),
            null,
            null,
            null,
            "1"
        ).use { cursor ->
            if (cursor.moveToFirst()) {
                latest = cursor.getLong(0)
            }
        }
        return latest
    }

    /**
     * For a new chat this returns 1,073,741,823, placing it after every chat that was given an
     * array position.
     */
    private fun existingChatSortOrder(db: SQLiteDatabase, id: String): Int {
        db.query("chats", arrayOf("sort_order"), "id = ?", arrayOf(id), null, null, null, "1").use { cursor ->
            if (cursor.moveToFirst()) return cursor.getInt(0)
        }
        return Int.MAX_VALUE / 2
    }

    /**
     * Tombstones are loaded once per call. The caller's message objects are changed in place: a
     * generated id and any merged location fields are written into them. For each message, the
     * steps run in order: tombstone check, location merge, removal of the local-only row, then a
     * REPLACE insert.
     */
    private fun saveMessagesLocked(db: SQLiteDatabase, chatId: String, messages: JSONArray) {
        val deletedMessageIds = deletedMessageIds(db, chatId)
        var filteredDeletedMessages = 0
        for (index in 0 until messages.length()) {
            val message = messages.optJSONObject(index) ?: continue
            // Example: a message at index 2 in chat c1 without an id gets "local-c1-2-<now>".
            val id = message.optString("id").ifBlank { "local-$chatId-$index-${System.currentTimeMillis()}" }
            message.put("id", id)
            val serverId = message.serverMessageId()
            val clientId = message.clientMessageId()
            val possibleKeys = listOfNotNull(id, serverId, clientId)
            // A message is skipped when its row id, server id or client id was tombstoned.
            if (possibleKeys.any(deletedMessageIds::contains)) {
                filteredDeletedMessages += 1
                continue
            }
            // An update may carry only some fields; location fields it lacks are copied from
            // the stored row with the same client id so they are not lost.
            if (clientId != null) {
                mergeStoredLocationFields(db, chatId, clientId, message)
            }
            // Once a server-backed copy arrives, drop the local-only row with the same client id.
            if (serverId != null && clientId != null) {
                db.delete(
                    "messages",
                    "chat_id = ? AND client_message_id = ? AND server_message_id IS NULL",
                    arrayOf(chatId, clientId)
                )
            }
            val createdAtMs = message.messageCreatedAt(index)
            // A server id like "m1234" sorts as 1234; any other id, or a missing server id, uses
            // the creation time.
            val sortOrder = serverId?.removePrefix("m")?.toLongOrNull() ?: createdAtMs
            db.insertWithOnConflict(
                "messages",
                null,
                ContentValues().apply {
                    put("id", id)
                    put("chat_id", chatId)
                    put("server_message_id", serverId)
                    put("client_message_id", clientId)
                    put("status", message.optString("status").takeIf { it.isNotBlank() && it != "null" })
                    put("created_at", createdAtMs)
                    put("json", message.toString())
                    put("sort_order", sortOrder)
                    put("updated_at", System.currentTimeMillis())
                },
                SQLiteDatabase.CONFLICT_REPLACE
            )
            if (message.optString("type") == "location") {
                Log.d(
                    "KrewLocation",
                    "dbSaved clientMessageId=${clientId.orEmpty()} createdAtMs=$createdAtMs sortOrder=$createdAtMs"
                )
            }
        }
        if (filteredDeletedMessages > 0) {
            Log.d("KrewDelete", "refreshFilteredDeleted count=$filteredDeletedMessages chatId=$chatId")
        }
    }

    /**
     * Uses the most recently updated row with the same chat and client id. Fields are copied only
     * when that row is a location message. "type" is in the list, so an update without a type
     * stays a location message.
     */
    private fun mergeStoredLocationFields(
        db: SQLiteDatabase,
        chatId: String,
        clientMessageId: String,
        incoming: JSONObject
    ) {
        val existingJson = db.query(
            "messages",
            arrayOf("json"),
            "chat_id = ? AND client_message_id = ?",
            arrayOf(chatId, clientMessageId),
            null,
            null,
            "updated_at DESC",
            "1"
        ).use { cursor ->
            if (cursor.moveToFirst()) runCatching { JSONObject(cursor.getString(0)) }.getOrNull() else null
        } ?: return
        if (existingJson.optString("type") != "location") return
        var preserved = false
        for (key in listOf(
            "type",
            "locationMode",
            "location_mode",
            "latitude",
            "longitude",
            "locationAccuracyMeters",
            "location_accuracy_meters",
            "locationAddress",
            "location_address",
            "locationName",
            "location_name",
            "liveLocationStatus",
            "live_location_status",
            "liveLocationSessionId",
            "live_location_session_id",
            "liveLocationExpiresAtMs",
            "live_location_expires_at_ms",
            "liveLocationEndedAtMs",
            "live_location_ended_at_ms",
            "liveLocationLastUpdatedAtMs",
            "live_location_last_updated_at_ms"
        )) {
            // A key counts as missing when it is absent, JSON null or an empty string.
            val absentOrNull = !incoming.has(key) || incoming.isNull(key) || incoming.optString(key) == ""
            if (absentOrNull && existingJson.has(key) && !existingJson.isNull(key)) {
                incoming.put(key, existingJson.get(key))
                preserved = true
            }
        }
        if (preserved) {
            Log.d(
                "KrewLocation",
                "BUG_dropPrevented clientMessageId=$clientMessageId reason=partial_server_reconcile"
            )
        }
    }

    /**
     * Returns every tombstoned id for the chat, whatever kind of id it is.
     */
    private fun deletedMessageIds(db: SQLiteDatabase, chatId: String): Set<String> {
        val ids = mutableSetOf<String>()
        db.query(
            "message_deletions",
            arrayOf("message_id"),
            "chat_id = ?",
            arrayOf(chatId),
            null,
            null,
            null
        ).use { cursor ->
            while (cursor.moveToNext()) {
                ids.add(cursor.getString(0))
            }
        }
        return ids
    }

    /**
     * The row id counts as a server id unless it is blank, "null", or starts with "local-" or
     * "push-". Examples: "m55" gives "m55"; "push-77" gives null.
     */
    private fun JSONObject.serverMessageId(): String? {
        return optString("id")
            .trim()
            .takeIf { it.isNotBlank() && it != "null" && !it.startsWith("local-") && !it.startsWith("push-") }
    }

    /**
     * The camelCase key is checked before the snake_case one.
     */
    private fun JSONObject.clientMessageId(): String? {
        return listOf(optString("clientMessageId"), optString("client_message_id"))
            .map { it.trim() }
            .firstOrNull { it.isNotBlank() && it != "null" }
    }

    /**
     * Returns the first positive value among the four keys. Otherwise it returns now plus
     * fallbackOrder, so untimed messages saved in one pass roughly keep their array order.
     */
    private fun JSONObject.messageCreatedAt(fallbackOrder: Int): Long {
        for (name in listOf("createdAtMs", "created_at_ms", "createdAt", "created_at")) {
            val value = optLong(name, 0L)
            if (value > 0L) return value
        }
        return System.currentTimeMillis() + fallbackOrder
    }

    private fun addColumnIfMissing(db: SQLiteDatabase, table: String, column: String, definition: String) {
        val exists = db.rawQuery("PRAGMA table_info($table)", null).use { cursor ->
            while (cursor.moveToNext()) {
                if (cursor.getString(cursor.getColumnIndexOrThrow("name")) == column) {
                    return@use true
                }
            }
            false
        }
        if (!exists) {
            // Adding a NOT NULL DEFAULT column fills every existing row with the default.
            db.execSQL("ALTER TABLE $table ADD COLUMN $column $definition")
        }
    }

    /**
     * Fills the identity columns from each row's JSON. The stored sort_order serves as the
     * fallback offset when a message has no timestamp.
     */
    private fun backfillMessageIdentityColumns(db: SQLiteDatabase) {
        db.query("messages", arrayOf("id", "json", "sort_order"), null, null, null, null, null).use { cursor ->
            while (cursor.moveToNext()) {
                val id = cursor.getString(0)
                val message = runCatching { JSONObject(cursor.getString(1)) }.getOrNull() ?: continue
                val index = cursor.getInt(2)
                db.update(
                    "messages",
                    ContentValues().apply {
                        put("server_message_id", message.serverMessageId())
                        put("client_message_id", message.clientMessageId())
                        put("status", message.optString("status").takeIf { it.isNotBlank() && it != "null" })
                        put("created_at", message.messageCreatedAt(index))
                    },
                    "id = ?",
                    arrayOf(id)
                )
            }
        }
    }

    /**
     * pin_order is left NULL when the chat JSON has none.
     */
    private fun backfillChatOrderColumns(db: SQLiteDatabase) {
        db.query("chats", arrayOf("id", "json"), null, null, null, null, null).use { cursor ->
            while (cursor.moveToNext()) {
                val id = cursor.getString(0)
                val chat = runCatching { JSONObject(cursor.getString(1)) }.getOrNull() ?: continue
                val messages = chat.optJSONArray("messages") ?: JSONArray()
                db.update(
                    "chats",
                    ContentValues().apply {
                        put("pinned", if (chat.optBoolean("pinned", false)) 1 else 0)
                        chatPinOrder(chat)?.let { put("pin_order", it) }
                        put("latest_message_timestamp", latestChatMessageTimestamp(db, id, messages))
                    },
                    "id = ?",
                    arrayOf(id)
                )
            }
        }
    }

    /**
     * Moves each chat's messages into the messages table, where tombstones apply, then rewrites
     * the chat JSON with an empty messages array.
     */
    private fun backfillMessagesFromChatJson(db: SQLiteDatabase) {
        db.query("chats", arrayOf("id", "json"), null, null, null, null, null).use { cursor ->
            while (cursor.moveToNext()) {
                val id = cursor.getString(0)
                val chat = runCatching { JSONObject(cursor.getString(1)) }.getOrNull() ?: continue
                val messages = chat.optJSONArray("messages") ?: JSONArray()
                saveMessagesLocked(db, id, messages)
                db.update(
                    "chats",
                    ContentValues().apply {
                        put("json", JSONObject(chat.toString()).put("messages", JSONArray()).toString())
                        put("updated_at", System.currentTimeMillis())
                    },
                    "id = ?",
                    arrayOf(id)
                )
            }
        }
    }

    companion object {
        private const val DB_PREFIX = "krew_local_"
        /**
         * Only matched by name in deleteAllDatabases; the helpers open files named by
         * databaseName.
         */
        const val DB_NAME = "krew_local.db"
        /**
         * Matches the last step in onUpgrade.
         */
        private const val DB_VERSION = 7

        private fun databaseName(profileScope: String?): String {
            val scope = profileScope
                ?.trim()
                ?.takeIf { it.isNotBlank() }
                ?: "unscoped"
            return "$DB_PREFIX${scope.replace(Regex("[^A-Za-z0-9_-]"), "_")}.db"
        }

        /**
         * Deletes DB_NAME and every "krew_local_*.db" file. DB_NAME lacks the underscore after
         * "krew_local", so the prefix test would not match it on its own.
         */
        fun deleteAllDatabases(context: Context) {
            context.applicationContext.databaseList()
                .filter { name ->
                    name == DB_NAME || (name.startsWith(DB_PREFIX) && name.endsWith(".db"))
                }
                .forEach { name ->
                    context.applicationContext.deleteDatabase(name)
                }
        }
    }
}
