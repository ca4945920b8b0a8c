/*
 * Decorates every outgoing request with the session's bearer token and active profile id, and
 * always asks for JSON.
 */
package com.quanoro.nativeapp.architecture.data.remote

import com.quanoro.nativeapp.KrewSession
import okhttp3.Interceptor
import okhttp3.Response

class AuthInterceptor(private val session: KrewSession) : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request().newBuilder()
        session.token?.takeIf { it.isNotBlank() }?.let {
            request.header("Authorization", "Bearer $it")
        }
        // A profile id the caller already set, such as one passed through the service's header
        // parameters, is kept; the session's id only fills the gap.
        if (chain.request().header("X-Krew-Profile-Id").isNullOrBlank()) {
            session.activeProfileId?.takeIf { it.isNotBlank() }?.let {
                request.header("X-Krew-Profile-Id", it)
            }
        }
        request.header("Accept", "application/json")
        return chain.proceed(request.build())
    }
}
