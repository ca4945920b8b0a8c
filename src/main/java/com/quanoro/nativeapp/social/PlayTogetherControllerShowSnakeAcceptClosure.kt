/*
 * Accepts a pending snake game by answering true, then opens the snake view with the session the
 * API returns, or shows the error if the request fails.
 */
package com.quanoro.nativeapp.social

import com.quanoro.nativeapp.KrewGameSession

import kotlinx.coroutines.CoroutineScope

internal class PlayTogetherControllerShowSnakeAcceptClosure(
    private val controller: PlayTogetherController,
    private val game: KrewGameSession,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        controller.api.respondToGame(game.id, true)
            .onSuccess { controller.showSnake(it) }
            .onFailure { controller.message(it.message ?: "Could not accept") }
    }
}
