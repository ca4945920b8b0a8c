/*
 * Keeps a local copy of the companion chat for one account and profile: a SQLite messages table
 * plus a SharedPreferences file named after the same database name, holding the companion's name,
 * gender, consent, avatar and pending text. page reads the newest rows first under a limit and
 * reverses them to oldest-first; save upserts a batch by id in one transaction. clearMessages
 * empties the table and the pending text but keeps the other settings. The name is derived from
 * the session when the store is built, so it stays bound to the account and profile active at that
 * moment.
 */
package com.quanoro.nativeapp.ai

import android.content.ContentValues
import android.content.Context
import android.content.SharedPreferences
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import com.quanoro.nativeapp.KrewSession
import java.security.MessageDigest
import org.json.JSONObject

class AiCompanionStore(context: Context, session: KrewSession) :
    SQLiteOpenHelper(context.applicationContext, databaseName(session), null, 1) {

    private val prefs: SharedPreferences =
        context.getSharedPreferences(databaseName(session) + "_settings", Context.MODE_PRIVATE)

    /**
     * Setters use apply(), so the new value is visible right away while the disk write happens in
     * the background.
     */
    var name: String?
        get() = prefs.getString("name", null)
        set(value) = prefs.edit().putString("name", value).apply()

    var namePending: Boolean
        get() = prefs.getBoolean("name_pending", false)
        set(value) = prefs.edit().putBoolean("name_pending", value).apply()

    /**
     * Falls back to "neutral" when nothing has been stored.
     */
    var gender: String
        get() = prefs.getString("gender", "neutral") ?: "neutral"
        set(value) = prefs.edit().putString("gender", value).apply()

    var consent: Boolean
        get() = prefs.getBoolean("consent", false)
        set(value) = prefs.edit().putBoolean("consent", value).apply()

    /**
     * Setting null removes the key, so a later read returns null again.
     */
    var pending: String?
        get() = prefs.getString("pending", null)
        set(value) = prefs.edit().putString("pending", value).apply()

    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL(
            """CREATE TABLE messages (
                id INTEGER PRIMARY KEY,
                role TEXT NOT NULL,
                text TEXT NOT NULL,
                image_url TEXT,
                created_at TEXT NOT NULL
            )"""
        )
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) = Unit

    /**
     * before keeps only ids strictly below it, for loading older pages; limit is clamped to 1..50,
     * so 0 becomes 1 and 200 becomes 50.
     */
    fun page(before: Long? = null, limit: Int = 50): List<AiMessage> {
        val result = mutableListOf<AiMessage>()
        readableDatabase.query(
            "messages", null, before?.let { "id < ?" }, before?.let { arrayOf(it.toString()) },
            null, null, "id DESC", limit.coerceIn(1, 50).toString(),
        ).use { cursor ->
            while (cursor.moveToNext()) {
                result += AiMessage(
                    id = cursor.getLong(cursor.getColumnIndexOrThrow("id")),
                    role = cursor.getString(cursor.getColumnIndexOrThrow("role")),
                    text = cursor.getString(cursor.getColumnIndexOrThrow("text")),
                    imageUrl = cursor.getString(cursor.getColumnIndexOrThrow("image_url")),
                    createdAt = cursor.getString(cursor.getColumnIndexOrThrow("created_at")),
                )
            }
        }
        // The query is newest-first so the limit keeps the most recent rows; with ids 1..120,
        // before = 101 and limit 50 it reads 100 down to 51 and returns 51..100.
        return result.asReversed()
    }

    fun save(messages: List<AiMessage>) {
        writableDatabase.beginTransaction()
        try {
            messages.forEach {
                // CONFLICT_REPLACE overwrites a row with the same id, so saving an overlapping
                // server page again updates rows instead of duplicating them.
                writableDatabase.insertWithOnConflict(
                    "messages", null,
                    ContentValues().apply {
                        put("id", it.id)
                        put("role", it.role)
                        put("text", it.text)
                        put("image_url", it.imageUrl)
                        put("created_at", it.createdAt)
                    },
                    SQLiteDatabase.CONFLICT_REPLACE,
                )
            }
            writableDatabase.setTransactionSuccessful()
        } finally {
            // If any insert throws before setTransactionSuccessful, ending here rolls the whole
            // batch back.
            writableDatabase.endTransaction()
        }
    }

    fun clearMessages() {
        writableDatabase.delete("messages", null, null)
        // Pending text is dropped together with the history; name, gender, consent and avatar
        // stay.
        pending = null
    }

    var avatarUri: String?
        get() = prefs.getString("avatar_uri", null)
        set(value) = prefs.edit().putString("avatar_uri", value).apply()

    companion object {
        // One database per account and profile, named by a truncated SHA-256 of both ids.
        private fun databaseName(session: KrewSession): String {
            // A missing or unparsable cached account, and a null profile id, each fall back to an
            // empty string, so the name is still derived.
            val account = runCatching {
                JSONObject(session.cachedAccountJson ?: "{}").optString("id")
            }.getOrDefault("")
            val profile = session.activeProfileId
            val digest = MessageDigest.getInstance("SHA-256")
                .digest("$account:${profile.orEmpty()}".toByteArray())
                .take(12)
                .joinToString("") { "%02x".format(it) }
            return "krew_ai_$digest.db"
        }
    }
}
