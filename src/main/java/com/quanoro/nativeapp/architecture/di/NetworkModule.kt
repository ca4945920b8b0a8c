/*
 * Builds the HTTP stack as a chain. A disk response cache feeds one OkHttpClient that carries the
 * auth, tracing and cache interceptors. That client backs one Retrofit instance with Gson
 * conversion, and the KrewApiService proxy is created from it.
 */
package com.quanoro.nativeapp.architecture.di

import android.content.Context
import com.quanoro.nativeapp.KrewSession
import com.quanoro.nativeapp.ReadHttpTraceInterceptor
import com.quanoro.nativeapp.architecture.data.remote.AuthInterceptor
import com.quanoro.nativeapp.architecture.data.remote.CacheInterceptor
import com.quanoro.nativeapp.architecture.data.remote.KrewApiService
import dagger.Module
import dagger.Provides
import dagger.hilt.android.qualifiers.ApplicationContext
import java.io.File
import java.util.concurrent.TimeUnit
import javax.inject.Singleton
import okhttp3.Cache
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

@Module
object NetworkModule {
    @Provides
    @Singleton
    fun httpCache(@ApplicationContext context: Context): Cache =
        Cache(File(context.cacheDir, "krew_http_v2"), 64L * 1024 * 1024)

    @Provides
    @Singleton
    fun httpClient(session: KrewSession, cache: Cache): OkHttpClient =
        OkHttpClient.Builder()
            .cache(cache)
            .addInterceptor(AuthInterceptor(session))
            .addInterceptor(ReadHttpTraceInterceptor())
            .addNetworkInterceptor(CacheInterceptor())
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .writeTimeout(30, TimeUnit.SECONDS)
            .retryOnConnectionFailure(true)
            .build()

    @Provides
    @Singleton
    fun retrofit(client: OkHttpClient): Retrofit =
        Retrofit.Builder()
            .baseUrl("https://chat-backend.example/api".trimEnd('/') + "/")
            .client(client)
            .addConverterFactory(GsonConverterFactory.create())
            .build()

    @Provides
    @Singleton
    fun api(retrofit: Retrofit): KrewApiService = retrofit.create(KrewApiService::class.java)
}
