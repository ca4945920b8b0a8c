/*
 * Copies a profile's chats from the legacy API cache into that profile's Room database once, and
 * records completion in a per-profile SharedPreferences flag. The importer reads the cached chats
 * and prefers the detailed cached version of each. It maps them to user, chat and message entities
 * and writes them all in one transaction, then sets the flag.
 */
package com.quanoro.nativeapp.architecture.data.migration

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import androidx.room.withTransaction
import com.quanoro.nativeapp.KrewApi
import com.quanoro.nativeapp.KrewSession
import com.quanoro.nativeapp.architecture.data.local.KrewDatabaseFactory
import com.quanoro.nativeapp.architecture.data.mapper.toV2Entities
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

@Singleton
class LegacyChatImporter @Inject constructor(
    @ApplicationContext context: Context,
    private val session: KrewSession,
    private val databases: KrewDatabaseFactory,
    private val legacyApi: KrewApi,
) {
    private val preferences = context.getSharedPreferences("krew_room_migration", Context.MODE_PRIVATE)

    /**
     * AlreadyImported is returned without calling the API or opening the database.
     */
    sealed interface ImportResult {
        data object AlreadyImported : ImportResult
        data class Imported(val chats: Int, val messages: Int) : ImportResult
    }

    suspend fun importIfNeeded(profileId: String? = session.activeProfileId): ImportResult =
        withContext(Dispatchers.IO) {
        val safeProfile = KrewDatabaseFactory.sanitizeScope(profileId)
        val importedKey = "chat_v3_imported_$safeProfile"

        if (preferences.getBoolean(importedKey, false)) return@withContext ImportResult.AlreadyImported

        // Each listed chat is replaced by its per-chat cached lookup when that returns non-null;
        // otherwise the list entry is kept.
        val cachedChats = legacyApi.cachedChatsForProfile(profileId).map { chat ->
            legacyApi.cachedChatForProfile(profileId, chat.id) ?: chat
        }

        val database = databases.forProfile(safeProfile)
        val entities = cachedChats.map { it.toV2Entities(safeProfile) }

        database.withTransaction {
            database.userDao().upsertAll(entities.map { it.first })
            entities.forEach { (_, chat, messages) ->
                // Only overwrite a stored chat when the imported one is at least as recent.
                val existing = database.chatDao().get(safeProfile, chat.id)
                if (existing == null || chat.latestMessageAtMs >= existing.latestMessageAtMs) database.chatDao().upsert(chat)
                database.messageDao().upsertAll(messages)
            }
        }

        // The flag is set only after the transaction finishes, so an exception during the write
        // leaves it unset and the next call retries.
        preferences.edit().putBoolean(importedKey, true).apply()

        // The reported message total is read back from the database after the write, not counted
        // from the imported lists.
        val messageCount = database.messageDao().count(safeProfile)
        Log.i("KrewMigration", "legacyToRoom profile=$safeProfile chats=${cachedChats.size} messages=$messageCount")
        ImportResult.Imported(cachedChats.size, messageCount)
    }
}
