/*
 * Binds the chat and message repository interfaces to their data implementations, and provides
 * UserRepository directly as a concrete class. Each singleton receives the same shared session and
 * database factory. The message repository also takes KrewApi alongside the Retrofit service.
 */
package com.quanoro.nativeapp.architecture.di

import com.quanoro.nativeapp.KrewApi
import com.quanoro.nativeapp.KrewSession
import com.quanoro.nativeapp.architecture.data.local.KrewDatabaseFactory
import com.quanoro.nativeapp.architecture.data.migration.LegacyChatImporter
import com.quanoro.nativeapp.architecture.data.remote.KrewApiService
import com.quanoro.nativeapp.architecture.data.repository.ChatRepository
import com.quanoro.nativeapp.architecture.data.repository.MessageRepository
import com.quanoro.nativeapp.architecture.data.repository.UserRepository
import com.quanoro.nativeapp.architecture.domain.repository.IChatRepository
import com.quanoro.nativeapp.architecture.domain.repository.IMessageRepository
import dagger.Module
import dagger.Provides
import javax.inject.Singleton

@Module
object RepositoryModule {
    @Provides
    @Singleton
    fun chats(
        session: KrewSession,
        databases: KrewDatabaseFactory,
        api: KrewApiService,
        importer: LegacyChatImporter
    ): IChatRepository = ChatRepository(session, databases, api, importer)

    /**
     * Unlike chats, this also receives KrewApi; every shared argument is the same singleton
     * instance given to the chat repository.
     */
    @Provides
    @Singleton
    fun messages(
        session: KrewSession,
        databases: KrewDatabaseFactory,
        api: KrewApiService,
        legacyApi: KrewApi,
        importer: LegacyChatImporter
    ): IMessageRepository = MessageRepository(session, databases, api, legacyApi, importer)

    @Provides
    @Singleton
    fun users(session: KrewSession, databases: KrewDatabaseFactory): UserRepository = UserRepository(session, databases)
}
