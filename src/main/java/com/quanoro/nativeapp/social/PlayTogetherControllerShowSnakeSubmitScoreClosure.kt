/*
 * Submits a finished snake round's score and duration for the game session. On success the chat is
 * refreshed before the result view is shown with the returned data. On failure only an error
 * message appears.
 */
package com.quanoro.nativeapp.social

import com.quanoro.nativeapp.KrewGameSession

import kotlinx.coroutines.CoroutineScope

internal class PlayTogetherControllerShowSnakeSubmitScoreClosure(
    private val controller: PlayTogetherController,
    private val game: KrewGameSession,
    private val score: Int,
    private val durationSeconds: Int,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        controller.api.submitSnakeScore(game.id, score, durationSeconds)
            .onSuccess {
                controller.chatChanged()
                controller.showSnakeResult(it)
            }
            .onFailure { controller.message(it.message ?: "Score could not be submitted") }
    }
}
