/*
 * Every request is passed through unchanged, and matching requests only add a log entry first.
 */
package com.quanoro.nativeapp

import android.util.Log

import java.time.Instant

import okhttp3.Interceptor
import okhttp3.Response

/** Logs every request whose path contains `/read` with its time, method, chat id, thread and a stack trace. */
class ReadHttpTraceInterceptor : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        // This is a case-insensitive substring test, so a path like /ready also matches.
        if (request.url.encodedPath.contains("/read", ignoreCase = true)) {
            // The id is the segment after the first "chats": /chats/42/read gives 42, and a path
            // without "chats" gives an empty id.
            val chatId = request.url.pathSegments.indexOf("chats").takeIf { it >= 0 }
                ?.let { request.url.pathSegments.getOrNull(it + 1) }.orEmpty()
            // The Throwable is never thrown and only captures the current stack.
            Log.e(
                "READ_HTTP_REQUEST",
                "timestamp=${Instant.now()} method=${request.method} url=${request.url} " +
                    "chatId=$chatId thread=${Thread.currentThread().name}\n" +
                    Log.getStackTraceString(Throwable("READ_CALL_TRACE")),
            )
        }
        return chain.proceed(request)
    }
}
