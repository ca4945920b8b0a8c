/*
 * Room database for one profile's file, holding the users_v2, chats_v2 and messages_v2 tables at
 * schema version 3, with Converters registered for the JSON columns.
 */
package com.quanoro.nativeapp.architecture.data.local

import androidx.room.Database
import androidx.room.RoomDatabase
import androidx.room.TypeConverters
import com.quanoro.nativeapp.architecture.data.local.dao.ChatDao
import com.quanoro.nativeapp.architecture.data.local.dao.MessageDao
import com.quanoro.nativeapp.architecture.data.local.dao.UserDao
import com.quanoro.nativeapp.architecture.data.local.entity.ChatEntity
import com.quanoro.nativeapp.architecture.data.local.entity.MessageEntity
import com.quanoro.nativeapp.architecture.data.local.entity.UserEntity

/**
 * Raising version needs a matching Migration registered in KrewDatabaseFactory, or opening an
 * older file fails.
 */
@Database(
    entities = [UserEntity::class, ChatEntity::class, MessageEntity::class],
    version = 3,
    exportSchema = true
)
@TypeConverters(Converters::class)
abstract class KrewDatabase : RoomDatabase() {
    abstract fun userDao(): UserDao
    abstract fun chatDao(): ChatDao
    abstract fun messageDao(): MessageDao
}
