/*
 * Keeps one authenticated WebSocket open to the chat service and sorts each incoming JSON message
 * by its "type" field into the matching callback. connect opens the socket, and the listener's
 * callbacks update the shared socket, connected and reconnect state. When the connection fails or
 * closes, the listener clears the socket and scheduleReconnect posts a delayed connect on the main
 * looper. disconnect sets closedByUser, which stops further reconnects until connect is called
 * again.
 */
package com.quanoro.nativeapp

import android.os.Handler
import android.os.Looper
import android.util.Log
import java.net.URLEncoder
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONObject

class KrewRealtime(
  private val session: KrewSession,
  private val onRefresh: () -> Unit,
  private val onConnected: (() -> Unit)? = null,
  private val onEvent: ((String) -> Unit)? = null,
  private val onCallEvent: ((String) -> Unit)? = null,
  private val onTypingEvent: ((String) -> Unit)? = null,
  private val onPresenceEvent: ((String) -> Unit)? = null,
  private val onStoryEvent: ((String) -> Unit)? = null,
) {
  private val client = OkHttpClient.Builder()
    .pingInterval(25, TimeUnit.SECONDS)
    .build()
  private var socket: WebSocket? = null
  private val reconnectHandler = Handler(Looper.getMainLooper())
  private var reconnectRunnable: Runnable? = null
  private var reconnectAttempts = 0
  @Volatile private var closedByUser = false
  @Volatile private var connected = false

  @Synchronized
  fun connect() {
    // Clearing the flag first lets a later disconnect/connect cycle reconnect automatically again.
    closedByUser = false
    // With no usable token it returns without a socket, so no reconnect is ever scheduled from
    // here.
    val token = session.token?.takeIf { it.isNotBlank() } ?: return
    // An existing socket, whether open or still opening, makes repeated calls no-ops.
    if (socket != null) return
    val encodedToken = URLEncoder.encode(token, "UTF-8")
    val request = Request.Builder()
      .url("wss://chat-service.example/ws?token=$encodedToken")
      .build()
    socket = client.newWebSocket(request, object : WebSocketListener() {
      override fun onOpen(webSocket: WebSocket, response: Response) {
        connected = true
        reconnectAttempts = 0
        reconnectRunnable?.let { reconnectHandler.removeCallbacks(it) }
        reconnectRunnable = null
        Log.d("KrewRealtime", "connected")
        KrewStartupProfiler.phase("realtimeOpen", "connected=true")
        (onConnected ?: onRefresh)()
      }

      override fun onMessage(webSocket: WebSocket, text: String) {
        Log.d("KrewRealtime", "message=$text")
        routeMessage(text)
      }

      // The identity check drops callbacks from a socket that has already been replaced or cleared
      // by disconnect, so a stale socket cannot null out or reschedule the current one.
      override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?): Unit = synchronized(this@KrewRealtime) {
        if (webSocket !== socket) return
        Log.w("KrewRealtime", "failed ${response?.code}", t)
        connected = false
        socket = null
        scheduleReconnect()
      }

      override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
        // Answering the server's close with a normal 1000 code completes the handshake, which
        // leads to onClosed and its reconnect.
        webSocket.close(1000, null)
      }

      override fun onClosed(webSocket: WebSocket, code: Int, reason: String): Unit = synchronized(this@KrewRealtime) {
        if (webSocket !== socket) return
        Log.d("KrewRealtime", "closed code=$code reason=$reason")
        connected = false
        socket = null
        scheduleReconnect()
      }
    })
  }

  /**
   * Both must hold, because connected becomes true only in onOpen while socket is set as soon as
   * connecting starts.
   */
  fun isConnected(): Boolean = connected && socket != null

  fun send(text: String): Boolean = socket?.send(text) == true

  fun disconnect() {
    // Set before closing so scheduleReconnect refuses to run, and clearing socket makes this
    // socket's close callbacks fail their identity check.
    closedByUser = true
    connected = false
    reconnectRunnable?.let { reconnectHandler.removeCallbacks(it) }
    reconnectRunnable = null
    socket?.close(1000, "bye")
    socket = null
  }

  private fun routeMessage(text: String) {
    // Unparseable text yields a null root and therefore an empty type, which ends in the
    // blank-type log branch.
    val root = runCatching { JSONObject(text) }.getOrNull()
    val type = root?.optString("type").orEmpty()
    when (type) {
      "message.created",
      "message.deleted",
      "message.delivered",
      "message.read",
      "message.updated",
      "message.edited",
      "chat.updated" -> onEvent?.invoke(text)
      "typing.started", "typing.stopped", "chat.typing" -> onTypingEvent?.invoke(text)
      "presence.changed", "presence.updated" -> onPresenceEvent?.invoke(text)
      "story.created", "story.deleted" -> onStoryEvent?.invoke(text)
      "realtime.connected", "connected", "connection.established" -> {
        // A server greeting only triggers the connect callback if onOpen has not already done so,
        // avoiding a duplicate refresh.
        if (!connected) {
          (onConnected ?: onRefresh)()
        }
      }
      "live_location.updated", "live_location.ended", "live_location.expired" -> onEvent?.invoke(text)
      else -> {
        // Types not listed above are routed by prefix, checked in this order, so for example
        // "call.ended" reaches onCallEvent and "profile.updated" reaches onEvent.
        when {
          type.startsWith("call.") -> onCallEvent?.invoke(text)
          type.startsWith("message.") || type.startsWith("chat.") -> onEvent?.invoke(text)
          type.startsWith("game.") || type.startsWith("ghost.") || type.startsWith("profile.") -> onEvent?.invoke(text)
          type.startsWith("typing.") -> onTypingEvent?.invoke(text)
          type.startsWith("presence.") -> onPresenceEvent?.invoke(text)
          type.isBlank() -> Log.w("KrewRealtime", "ignored payload without type")
          else -> Log.d("KrewRealtime", "ignored type=$type")
        }
      }
    }
  }

  private fun scheduleReconnect() {
    // A pending runnable means a retry is already queued, so repeated failures do not stack
    // timers.
    if (closedByUser || reconnectRunnable != null) return
    // Exponential backoff: 1s doubling per attempt, capped at 30s.
    val delayMs = minOf(30_000L, 1_000L shl reconnectAttempts.coerceAtMost(5))
    reconnectAttempts += 1
    Log.d("KrewRealtime", "reconnect scheduled in ${delayMs}ms attempt=$reconnectAttempts")
    reconnectRunnable = Runnable {
      // Clearing the reference first lets a failure of this connect schedule the next retry.
      reconnectRunnable = null
      if (!closedByUser && socket == null) connect()
    }
    reconnectHandler.postDelayed(reconnectRunnable!!, delayMs)
  }
}
