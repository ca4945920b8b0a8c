/*
 * Provides a single KrewDatabaseFactory built on the application context; the repository providers
 * receive this one instance rather than creating factories themselves.
 */
package com.quanoro.nativeapp.architecture.di

import android.content.Context
import com.quanoro.nativeapp.architecture.data.local.KrewDatabaseFactory
import dagger.Module
import dagger.Provides
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Singleton

@Module
object DatabaseModule {
    @Provides
    @Singleton
    fun databaseFactory(@ApplicationContext context: Context): KrewDatabaseFactory = KrewDatabaseFactory(context)
}
