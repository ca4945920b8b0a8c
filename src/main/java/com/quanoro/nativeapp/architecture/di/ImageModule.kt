/*
 * Provides a single KrewImageLoader built on the application context rather than an activity
 * context, so the singleton holds no screen's context.
 */
package com.quanoro.nativeapp.architecture.di

import android.content.Context
import com.quanoro.nativeapp.architecture.util.KrewImageLoader
import dagger.Module
import dagger.Provides
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Singleton

@Module
object ImageModule {
    @Provides
    @Singleton
    fun images(@ApplicationContext context: Context): KrewImageLoader = KrewImageLoader(context)
}
