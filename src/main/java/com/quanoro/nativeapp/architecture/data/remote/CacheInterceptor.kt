/*
 * Rewrites GET responses so cached copies are keyed by caller identity, and adds a short private
 * cache policy when the server sent none. Other methods pass through unchanged.
 */
package com.quanoro.nativeapp.architecture.data.remote

import okhttp3.Interceptor
import okhttp3.Response

class CacheInterceptor : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val response = chain.proceed(chain.request())
        if (chain.request().method != "GET") return response
        val cacheControl = response.header("Cache-Control")
        // Server Vary values are split and merged, for example "Accept-Encoding" becomes
        // "Accept-Encoding, Authorization, X-Krew-Profile-Id" without duplicates.
        val existingVary = response.headers("Vary")
            .flatMap { it.split(',') }
            .map { it.trim() }
            .filter { it.isNotBlank() }
        val vary = (existingVary + listOf("Authorization", "X-Krew-Profile-Id"))
            .distinct()
            .joinToString(", ")
        val builder = response.newBuilder()
            .header("Vary", vary)
        // A server's own Cache-Control always wins; the default allows 15 seconds of freshness and
        // stale use for a day on errors.
        if (cacheControl.isNullOrBlank()) {
            builder.header("Cache-Control", "private, max-age=15, stale-if-error=86400")
        }
        return builder.build()
    }
}
