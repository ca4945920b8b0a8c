/*
 * Opens one Room database file per profile and caches it, so repeated calls for the same profile
 * share one instance. A profile id is reduced to a safe scope string that names the file
 * "krew_room_<scope>.db". Schema upgrades from versions 1 and 2 run through the migrations kept
 * here. closeAll and deleteAll both close every cached instance and empty the cache; deleteAll
 * also removes the files from disk.
 */
package com.quanoro.nativeapp.architecture.data.local

import android.content.Context
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase
import java.util.concurrent.ConcurrentHashMap

class KrewDatabaseFactory(
    private val context: Context
) {
    private val databases = ConcurrentHashMap<String, KrewDatabase>()

    /**
     * Double-checked lookup: the first map read needs no lock, and the second read inside
     * synchronized stops two threads from building the same scope twice. For example, "  team a/1
     * " gives scope "team_a_1" and the file "krew_room_team_a_1.db".
     */
    fun forProfile(profileId: String?): KrewDatabase {
        val scope = sanitizeScope(profileId)
        return databases[scope] ?: synchronized(databases) {
            databases[scope] ?: Room.databaseBuilder(
                context.applicationContext,
                KrewDatabase::class.java,
                "krew_room_$scope.db"
            ).setJournalMode(RoomDatabase.JournalMode.WRITE_AHEAD_LOGGING)
                .addMigrations(MIGRATION_1_2, MIGRATION_2_3)
                .fallbackToDestructiveMigrationOnDowngrade()
                .build()
                .also { databases[scope] = it }
        }
    }

    /**
     * Instances handed out earlier are closed too, so callers must call forProfile again after
     * this.
     */
    fun closeAll() {
        databases.values.forEach { it.close() }
        databases.clear()
    }

    /**
     * Closes first so no open handle remains on a file being deleted, then removes every file with
     * the prefix, including profiles not opened in this process.
     */
    fun deleteAll() {
        closeAll()
        context.applicationContext.databaseList()
            .filter { it.startsWith("krew_room_") && it.endsWith(".db") }
            .forEach { context.applicationContext.deleteDatabase(it) }
    }

    companion object {
        /**
         * Adds nullable location and live-location columns, so existing rows read as null. It also
         * adds an index matching the chat and session filter used by updateLiveLocation and
         * endLiveLocation.
         */
        val MIGRATION_1_2 = object : Migration(1, 2) {
            override fun migrate(database: SupportSQLiteDatabase) {
                database.execSQL("ALTER TABLE messages_v2 ADD COLUMN locationMode TEXT")
                database.execSQL("ALTER TABLE messages_v2 ADD COLUMN locationAccuracyMeters REAL")
                database.execSQL("ALTER TABLE messages_v2 ADD COLUMN locationAddress TEXT")
                database.execSQL("ALTER TABLE messages_v2 ADD COLUMN locationName TEXT")
                database.execSQL("ALTER TABLE messages_v2 ADD COLUMN liveLocationStatus TEXT")
                database.execSQL("ALTER TABLE messages_v2 ADD COLUMN liveLocationSessionId TEXT")
                database.execSQL("ALTER TABLE messages_v2 ADD COLUMN liveLocationExpiresAtMs INTEGER")
                database.execSQL("ALTER TABLE messages_v2 ADD COLUMN liveLocationEndedAtMs INTEGER")
                database.execSQL("ALTER TABLE messages_v2 ADD COLUMN liveLocationLastUpdatedAtMs INTEGER")
                database.execSQL(
                    "CREATE INDEX IF NOT EXISTS index_messages_v2_profileScope_chatId_liveLocationSessionId " +
                        "ON messages_v2(profileScope, chatId, liveLocationSessionId)"
                )
            }
        }

        val MIGRATION_2_3 = object : Migration(2, 3) {
            override fun migrate(database: SupportSQLiteDatabase) {
                database.execSQL("ALTER TABLE messages_v2 ADD COLUMN storyReplyJson TEXT")
            }
        }

        /**
         * Null, empty or whitespace ids all map to "unscoped". Ids that differ only in replaced
         * characters, such as "a/b" and "a.b", share the scope "a_b" and so one file.
         */
        fun sanitizeScope(profileId: String?): String {
            return profileId
                ?.trim()
                ?.takeIf { it.isNotBlank() }
                ?.replace(Regex("[^A-Za-z0-9_-]"), "_")
                ?: "unscoped"
        }
    }
}
