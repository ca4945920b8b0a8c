// STAND-IN: the Krew backend cannot be had here. This is a small working replacement: one local HTTPS/WSS server
// (OkHttp's MockWebServer) answering every host the app names, keeping its state in memory. The JVM finds it through
// stubs/hosts (-Djdk.net.hosts.file) and trusts the certificate it makes at start (javax.net.ssl.trustStore).
package com.quanoro.stub

import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.net.InetAddress
import java.security.KeyStore
import java.util.concurrent.CopyOnWriteArrayList

/** One group of routes with its own state; `reset` empties that state between tests. */
interface StubRoutes {
    fun register(stub: KrewStub)
    fun reset()
}

class StubCall(val request: RecordedRequest, val params: Map<String, String>, val user: StubAccount?) {
    val bodyText: String by lazy { request.body.clone().readUtf8() }
    val json: JSONObject by lazy { if (bodyText.isBlank()) JSONObject() else JSONObject(bodyText) }
    val profileId: String? get() = request.getHeader("X-Krew-Profile-Id")
    fun query(name: String): String? = request.requestUrl?.queryParameter(name)
    fun me(): StubAccount = user ?: throw StubError(401, "unauthorized")
}

class StubError(val status: Int, message: String) : RuntimeException(message)

class StubAccount(val id: String, val phone: String) {
    var name: String = ""
    val tokens = mutableSetOf<String>()
}

object KrewStub {
    val hosts = listOf("app.example", "chat-backend.example", "chat-service.example", "companion-api.example", "api.giphy.com")
    private val groups = listOf<StubRoutes>(
        ArchRoutes, AccountRoutes, ChatRoutes, MediaRoutes, AiRoutes,
        ChatListRoutes,
        ChatExtrasRoutes,
        StoryCircleRoutes,
        ProfileRoutes,
        GroupRoutes,
        CallRoutes,
        GameRoutes,
    )
    private class Route(val method: String, val host: String?, val pattern: Regex, val names: List<String>, val handler: (StubCall) -> Any)
    private val routes = CopyOnWriteArrayList<Route>()
    private val frameHandlers = CopyOnWriteArrayList<(StubAccount, JSONObject) -> Unit>()
    private val sockets = CopyOnWriteArrayList<Pair<StubAccount, WebSocket>>()
    private var server: MockWebServer? = null

    val accounts = mutableMapOf<String, StubAccount>()
    /** While false every HTTP call answers 503, as a backend that is down. */
    @Volatile var online = true

    @Synchronized
    fun start(port: Int = 443): KrewStub {
        if (server != null) return this
        val certificate = HeldCertificate.Builder().commonName("krew-stub").apply { hosts.forEach { addSubjectAlternativeName(it) } }.build()
        trust(certificate)
        groups.forEach { it.register(this) }
        server = MockWebServer().apply {
            useHttps(HandshakeCertificates.Builder().heldCertificate(certificate).build().sslSocketFactory(), false)
            dispatcher = object : Dispatcher() { override fun dispatch(request: RecordedRequest) = answer(request) }
            start(InetAddress.getByName("127.0.0.1"), port)
        }
        return this
    }

    @Synchronized
    fun reset() {
        online = true
        sockets.forEach { it.second.close(1001, null) }
        sockets.clear()
        accounts.clear()
        groups.forEach { it.reset() }
    }

    fun account(token: String?): StubAccount? = token?.let { t -> accounts.values.firstOrNull { t in it.tokens } }

    /** A route: `path` may hold `{name}` parts; `host` null answers on every host. The handler returns a JSONObject, JSONArray, MockResponse or Unit. */
    fun route(method: String, path: String, host: String? = null, handler: (StubCall) -> Any) {
        val names = Regex("\\{(\\w+)\\}").findAll(path).map { it.groupValues[1] }.toList()
        val pattern = Regex(path.split(Regex("\\{\\w+\\}")).joinToString("([^/]+)") { Regex.escape(it) })
        routes += Route(method, host, pattern, names, handler)
    }

    /** Called for every text frame a signed-in websocket sends. */
    fun onFrame(handler: (StubAccount, JSONObject) -> Unit) { frameHandlers += handler }

    /** Sends an event to every open websocket of these accounts. */
    fun push(accountIds: Collection<String>, event: JSONObject) {
        sockets.filter { it.first.id in accountIds }.forEach { it.second.send(event.toString()) }
    }

    fun connected(accountId: String): Boolean = sockets.any { it.first.id == accountId }

    /** Closes every websocket from the server's side, as a dropped connection. */
    fun dropSockets() { sockets.forEach { it.second.close(1001, null) }; sockets.clear() }

    private fun answer(request: RecordedRequest): MockResponse {
        val url = request.requestUrl ?: return MockResponse().setResponseCode(400)
        val bearer = request.getHeader("Authorization")?.removePrefix("Bearer ")?.trim() ?: url.queryParameter("token")
        val user = account(bearer)
        if (request.getHeader("Upgrade").equals("websocket", true)) {
            if (user == null) return MockResponse().setResponseCode(401)
            return MockResponse().withWebSocketUpgrade(socketListener(user))
        }
        if (!online) return MockResponse().setResponseCode(503).setBody("""{"error":"unavailable"}""")
        val path = url.encodedPath
        for (route in routes) {
            if (route.method != request.method || (route.host != null && route.host != (request.getHeader("Host") ?: request.getHeader(":authority"))?.substringBefore(':'))) continue
            val match = route.pattern.matchEntire(path) ?: continue
            val params = route.names.zip(match.groupValues.drop(1)).toMap()
            return try {
                when (val result = route.handler(StubCall(request, params, user))) {
                    is MockResponse -> result
                    is JSONObject, is JSONArray -> json(200, result.toString())
                    else -> json(200, "{}")
                }
            } catch (e: StubError) {
                json(e.status, JSONObject().put("error", e.message).toString())
            }
        }
        return json(404, JSONObject().put("error", "no route ${request.method} $path").toString())
    }

    fun json(status: Int, body: String): MockResponse =
        MockResponse().setResponseCode(status).setHeader("Content-Type", "application/json").setBody(body)

    private fun socketListener(user: StubAccount) = object : WebSocketListener() {
        override fun onOpen(webSocket: WebSocket, response: Response) { sockets += user to webSocket }
        override fun onMessage(webSocket: WebSocket, text: String) {
            val frame = runCatching { JSONObject(text) }.getOrNull() ?: return
            frameHandlers.forEach { it(user, frame) }
        }
        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) { webSocket.close(code, null) }
        override fun onClosed(webSocket: WebSocket, code: Int, reason: String) { sockets.removeIf { it.second === webSocket } }
        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) { sockets.removeIf { it.second === webSocket } }
    }

    /** Makes this JVM trust the stand-in's certificate, through a trust store file of its own. */
    private fun trust(certificate: HeldCertificate) {
        val store = KeyStore.getInstance("PKCS12").apply { load(null, null) }
        store.setCertificateEntry("krew-stub", certificate.certificate)
        val file = File.createTempFile("krew-stub-trust", ".p12").apply { deleteOnExit() }
        file.outputStream().use { store.store(it, "krew-stub".toCharArray()) }
        System.setProperty("javax.net.ssl.trustStore", file.absolutePath)
        System.setProperty("javax.net.ssl.trustStorePassword", "krew-stub")
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12")
    }
}
