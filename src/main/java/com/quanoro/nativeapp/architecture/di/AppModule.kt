/*
 * Provides one shared KrewSession built on the application context, and a KrewApi built on that
 * same session, so both see identical session state.
 */
package com.quanoro.nativeapp.architecture.di

import android.content.Context
import com.quanoro.nativeapp.KrewApi
import com.quanoro.nativeapp.KrewSession
import dagger.Module
import dagger.Provides
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Singleton

@Module
object AppModule {
    @Provides
    @Singleton
    fun session(@ApplicationContext context: Context): KrewSession = KrewSession(context)

    @Provides
    @Singleton
    fun legacyApi(session: KrewSession): KrewApi = KrewApi(session)
}
