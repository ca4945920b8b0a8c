// STAND-IN (part of KrewStub): the backend's routes for Play Together games and ghost chats, in memory.
// Tic-tac-toe keeps its board, turns, wins and draws; the snake challenge both scores and the winner; a ghost session its
// time to live (new messages in the chat expire after it). Each change is pushed as `game.*` / `ghost.*` to both players.
package com.quanoro.stub

import org.json.JSONArray
import org.json.JSONObject

object GameRoutes : StubRoutes {
    class Player(val userId: String, val position: String, var status: String) {
        var score: Int? = null
        var seconds: Int? = null
    }

    class Game(val id: String, val type: String, val chatId: String, val players: List<Player>) {
        var status = "invited"
        val board = arrayOfNulls<String>(9)
        var turn: String? = null
        var winner: String? = null
    }

    class Ghost(val id: String, val chatId: String, val ttlSeconds: Int, val requireBiometric: Boolean) {
        var status = "active"
        val screenshotsBy = mutableListOf<String>()
    }

    val games = linkedMapOf<String, Game>()
    val ghosts = linkedMapOf<String, Ghost>()
    private var seq = 0
    private val lines = listOf(listOf(0, 1, 2), listOf(3, 4, 5), listOf(6, 7, 8), listOf(0, 3, 6), listOf(1, 4, 7), listOf(2, 5, 8), listOf(0, 4, 8), listOf(2, 4, 6))
    private val ttls = setOf(60, 300, 3600, 86_400, 604_800)

    fun activeGhost(chatId: String): Ghost? = ghosts.values.firstOrNull { it.chatId == chatId && it.status == "active" }

    /** Adds the chat's active ghost session to ChatRoutes' chat payload. */
    fun decorate(chat: ChatRoutes.Chat, json: JSONObject) { activeGhost(chat.id)?.let { json.put("ghost", ghostJson(it)) } }

    private fun gameJson(game: Game) = JSONObject().put("id", game.id).put("gameType", game.type).put("chatId", game.chatId).put("status", game.status)
        .put("board", JSONArray(game.board.map { it ?: JSONObject.NULL })).put("turnUserId", game.turn ?: JSONObject.NULL)
        .put("winnerUserId", game.winner ?: JSONObject.NULL)
        .put("players", JSONArray(game.players.map {
            JSONObject().put("userId", it.userId).put("position", it.position).put("status", it.status)
                .put("score", it.score ?: JSONObject.NULL).put("durationSeconds", it.seconds ?: JSONObject.NULL)
        }))

    private fun ghostJson(ghost: Ghost) = JSONObject().put("id", ghost.id).put("chatId", ghost.chatId).put("status", ghost.status)
        .put("ttlSeconds", ghost.ttlSeconds).put("requireBiometric", ghost.requireBiometric)

    /** A one-to-one chat of the caller (groups are refused with [refusal]). */
    private fun directChat(call: StubCall, refusal: String): ChatRoutes.Chat {
        val chat = ChatRoutes.chats[call.params["chatId"]]?.takeIf { call.me().id in it.memberIds } ?: throw StubError(404, "Chat not found")
        if (chat.id in GroupRoutes.groups || chat.memberIds.size != 2) throw StubError(400, refusal)
        return chat
    }

    private fun game(call: StubCall): Game =
        games[call.params["id"]]?.takeIf { game -> game.players.any { it.userId == call.me().id } } ?: throw StubError(404, "Game not found")

    private fun push(game: Game, type: String): JSONObject {
        KrewStub.push(game.players.map { it.userId }, JSONObject().put("type", type).put("chatId", game.chatId).put("game", gameJson(game)))
        return JSONObject().put("game", gameJson(game))
    }

    private fun invite(chat: ChatRoutes.Chat, me: StubAccount, type: String): JSONObject {
        if (type != "tic_tac_toe" && type != "snake") throw StubError(400, "This game is not available yet")
        val other = chat.memberIds.first { it != me.id }
        val game = Game("gm${++seq}", type, chat.id, listOf(Player(me.id, "challenger", "accepted"), Player(other, "opponent", "invited")))
        games[game.id] = game
        val title = if (type == "snake") "🐍 Snake challenge" else "❌ Tic-Tac-Toe invitation"
        ChatRoutes.addMessage(chat, me, JSONObject().put("type", "game").put("text", title).put("game", gameJson(game)))
        return push(game, "game.invited")
    }

    private fun ghostOfMine(call: StubCall): Ghost {
        val ghost = ghosts[call.params["id"]]
        if (ghost == null || call.me().id !in ChatRoutes.chats[ghost.chatId]?.memberIds.orEmpty()) throw StubError(404, "Ghost Chat not found")
        if (ghost.status != "active") throw StubError(409, "This Ghost Chat has ended")
        return ghost
    }

    private fun pushGhost(ghost: Ghost, type: String, extra: JSONObject.() -> Unit = {}): JSONObject {
        val event = JSONObject().put("type", type).put("chatId", ghost.chatId).put("ghost", ghostJson(ghost)).apply(extra)
        KrewStub.push(ChatRoutes.chats[ghost.chatId]?.memberIds.orEmpty(), event)
        return JSONObject().put("ghost", ghostJson(ghost))
    }

    override fun register(stub: KrewStub) {
        stub.route("POST", "/api/chats/{chatId}/games") { call ->
            synchronized(ChatRoutes) { invite(directChat(call, "Play Together is available in one-to-one chats"), call.me(), call.json.optString("type")) }
        }
        stub.route("GET", "/api/games/{id}") { call -> synchronized(ChatRoutes) { JSONObject().put("game", gameJson(game(call))) } }
        stub.route("POST", "/api/games/{id}/respond") { call ->
            synchronized(ChatRoutes) {
                val game = game(call)
                val me = game.players.first { it.userId == call.me().id }
                if (me.status != "invited" || game.status != "invited") throw StubError(409, "This invitation was already answered")
                if (call.json.optBoolean("accept")) {
                    me.status = "accepted"; game.status = "in_progress"
                    if (game.type == "tic_tac_toe") game.turn = game.players.first { it.position == "challenger" }.userId
                } else {
                    me.status = "declined"; game.status = "declined"
                }
                push(game, "game.updated")
            }
        }
        stub.route("POST", "/api/games/{id}/move") { call ->
            synchronized(ChatRoutes) {
                val game = game(call)
                val me = call.me().id
                val cell = call.json.optInt("cell", -1)
                when {
                    game.type != "tic_tac_toe" -> throw StubError(400, "This game has no moves")
                    game.status != "in_progress" -> throw StubError(409, "The game is not in progress")
                    game.turn != me -> throw StubError(409, "It is not your turn")
                    cell !in 0..8 || game.board[cell] != null -> throw StubError(409, "That cell is taken")
                }
                val mark = if (game.players.first { it.userId == me }.position == "challenger") "X" else "O"
                game.board[cell] = mark
                when {
                    lines.any { line -> line.all { game.board[it] == mark } } -> { game.status = "completed"; game.winner = me; game.turn = null }
                    game.board.all { it != null } -> { game.status = "completed"; game.turn = null }
                    else -> game.turn = game.players.first { it.userId != me }.userId
                }
                push(game, "game.updated")
            }
        }
        stub.route("POST", "/api/games/{id}/snake-score") { call ->
            synchronized(ChatRoutes) {
                val game = game(call)
                val me = game.players.first { it.userId == call.me().id }
                if (game.type != "snake") throw StubError(400, "This game has no scores")
                if (me.status != "accepted" || game.status !in setOf("invited", "in_progress")) throw StubError(409, "The challenge is not open")
                if (me.score != null) throw StubError(409, "Your score is already in")
                me.score = call.json.optInt("score").coerceAtLeast(0); me.seconds = call.json.optInt("durationSeconds")
                if (game.players.all { it.score != null }) {
                    game.status = "completed"
                    val (first, second) = game.players
                    game.winner = when { first.score!! > second.score!! -> first.userId; second.score!! > first.score!! -> second.userId; else -> null }
                }
                push(game, "game.updated")
            }
        }
        stub.route("POST", "/api/games/{id}/rematch") { call ->
            synchronized(ChatRoutes) {
                val game = game(call)
                if (game.status !in setOf("completed", "declined", "expired")) throw StubError(409, "The game is still open")
                invite(ChatRoutes.chats.getValue(game.chatId), call.me(), game.type)
            }
        }
        stub.route("POST", "/api/chats/{chatId}/ghost") { call ->
            synchronized(ChatRoutes) {
                val chat = directChat(call, "Ghost Chat is available in one-to-one chats")
                val ttl = call.json.optInt("ttlSeconds")
                if (ttl !in ttls) throw StubError(400, "Choose how long messages live")
                if (activeGhost(chat.id) != null) throw StubError(409, "A Ghost Chat is already active")
                val ghost = Ghost("gh${++seq}", chat.id, ttl, call.json.optBoolean("requireBiometric")).also { ghosts[it.id] = it }
                pushGhost(ghost, "ghost.started")
            }
        }
        stub.route("POST", "/api/ghost/{id}/end") { call ->
            synchronized(ChatRoutes) { ghostOfMine(call).also { it.status = "ended" }.let { pushGhost(it, "ghost.ended") } }
        }
        stub.route("POST", "/api/ghost/{id}/screenshot") { call ->
            synchronized(ChatRoutes) {
                val ghost = ghostOfMine(call).also { it.screenshotsBy += call.me().id }
                pushGhost(ghost, "ghost.screenshot") { put("userId", call.me().id) }
            }
        }
    }

    override fun reset() = synchronized(ChatRoutes) { games.clear(); ghosts.clear(); seq = 0 }
}
