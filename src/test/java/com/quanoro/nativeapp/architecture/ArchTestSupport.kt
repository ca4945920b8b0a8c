/*
 * Builds the architecture data layer for tests. ArchTestGraph resets the KrewStub server, adds
 * accounts u1 and u2, signs u1 in on a KrewSession, and wires the Retrofit API, the legacy
 * importer and the repositories from it the way the DI modules do. eventually polls a probe until
 * it returns non-null.
 */
package com.quanoro.nativeapp.architecture

import android.content.Context
import com.quanoro.nativeapp.KrewApi
import com.quanoro.nativeapp.KrewSession
import com.quanoro.nativeapp.architecture.data.local.KrewDatabaseFactory
import com.quanoro.nativeapp.architecture.data.migration.LegacyChatImporter
import com.quanoro.nativeapp.architecture.data.repository.ChatRepository
import com.quanoro.nativeapp.architecture.data.repository.UserRepository
import com.quanoro.nativeapp.architecture.di.NetworkModule
import com.quanoro.stub.KrewStub
import com.quanoro.stub.StubAccount

/** The stand-in started and emptied, accounts u1 (signed in here) and u2, and the architecture layer built as the DI modules build it. */
class ArchTestGraph(val context: Context) {
    /**
     * Kotlin runs init blocks and property initializers in declaration order, so this reset
     * happens before the session and repositories below are built. Each account gets the token
     * "token-" plus its id, e.g. "token-u1", which matches the session token.
     */
    init {
        KrewStub.start().reset()
        listOf("u1" to "Ana", "u2" to "Bea").forEach { (id, name) ->
            KrewStub.accounts[id] = StubAccount(id, "+1555000$id").apply { this.name = name; tokens += "token-$id" }
        }
    }

    val session = KrewSession(context).apply { token = "token-u1"; activeProfileId = "p-u1" }
    val scope = KrewDatabaseFactory.sanitizeScope(session.activeProfileId)
    val databases = KrewDatabaseFactory(context)
    val api = NetworkModule.api(NetworkModule.retrofit(NetworkModule.httpClient(session, NetworkModule.httpCache(context))))
    val legacyApi = KrewApi(session)
    val importer = LegacyChatImporter(context, session, databases, legacyApi)
    val chats = ChatRepository(session, databases, api, importer)
    val users = UserRepository(session, databases)
    /**
     * A getter, so every read asks databases for this profile's database again.
     */
    val db get() = databases.forProfile(scope)
}

/**
 * Probes once at once and then every 50 ms, returning the first non-null result; after timeoutMs
 * the check throws IllegalStateException. It idles no looper, so callers waiting on UI must do
 * that inside the probe.
 */
fun <T : Any> eventually(timeoutMs: Long = 10_000, probe: () -> T?): T {
    val end = System.currentTimeMillis() + timeoutMs
    while (true) {
        probe()?.let { return it }
        check(System.currentTimeMillis() < end) { "condition not met in ${timeoutMs}ms" }
        Thread.sleep(50)
    }
}
