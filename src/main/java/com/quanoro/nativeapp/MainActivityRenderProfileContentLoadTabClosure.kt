/*
 * Fills one profile tab by turning profile data or an API result into lines of text and rendering
 * each line as a card in the shell. On the viewer's own profile, the moments and achievements tabs
 * get manager views instead of read-only lists. A failed load shows the error message, or a fixed
 * privacy notice when the error has none. Each run removes every shell child after the first
 * before adding the new cards.
 */
package com.quanoro.nativeapp

import android.widget.LinearLayout
import kotlinx.coroutines.CoroutineScope

internal class MainActivityRenderProfileContentLoadTabClosure(
    private val profile: KrewSocialProfile,
    private val activity: MainActivity,
    private val key: String,
    private val shell: LinearLayout
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        // The shown profile must match the session's active profile id; only that match unlocks
        // the manager views below.
        val own = profile.id == activity.session.activeProfileId

        // These early returns skip the card rendering at the end and leave the shell to the
        // manager call.
        if (key == "moments" && own) {
            activity.renderHighlightsManager(shell, profile)
            return
        }
        if (key == "achievements" && own) {
            activity.renderAchievementsManager(shell, profile)
            return
        }

        // Each branch yields the card texts, and an unknown key yields none, so that tab is only
        // cleared. Achievements list only unlocked entries. For example, music with title T and no
        // artist gives one line, "♫ T", and a missing music entry gives only the placeholder.
        val body = when (key) {
            "music" -> listOfNotNull(
                profile.music?.let { "♫ ${it.title}${it.artist?.let { artist -> " · $artist" } ?: ""}" },
                if (profile.music == null) "No profile music yet" else null
            )
            "moments" -> activity.api.loadHighlights(profile.id).fold(
                onSuccess = { highlights -> highlights.map { "${it.title} · ${it.storyCount} moments" }.ifEmpty { listOf("No saved highlights yet") } },
                onFailure = { listOf(it.message ?: "Moments are private") }
            )
            "achievements" -> activity.api.loadAchievements(profile.id).fold(
                onSuccess = { achievements ->
                    achievements
                        .filter { it.unlocked }
                        .map { "${it.icon}  ${it.name}${if (it.pinned) " · Pinned" else ""}" }
                        .ifEmpty { listOf("No unlocked achievements yet") }
                },
                onFailure = { listOf(it.message ?: "Achievements are private") }
            )
            "games" -> activity.api.loadGameStats(profile.id).fold(
                onSuccess = { stats ->
                    listOf(
                        "${stats.gamesPlayed} games played · ${stats.gamesWon} wins",
                        "${stats.winRate}% win rate",
                        "Best Snake score: ${stats.bestSnakeScore}",
                        "Tic-Tac-Toe wins: ${stats.ticTacToeWins}"
                    )
                },
                onFailure = { listOf(it.message ?: "Game stats are private") }
            )
            "friends" -> listOf(profile.stats["friends"]?.let { "$it friends on Krew" } ?: "Friend count is private")
            else -> emptyList()
        }
        // Keep the first child (tab header) and replace the rest with the new cards.
        shell.removeViews(1, shell.childCount - 1)
        // Runs after the removal, so the cards follow the header child; an empty body leaves only
        // the header.
        body.forEach { shell.addView(activity.cardBody(it)) }
    }
}
