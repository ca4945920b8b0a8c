/*
 * Opens each RetroArcade game in its dialog and drives it by tapping the on-screen buttons or by
 * calling update with fixed time steps, then checks the game's state and the text shown. The
 * dialog's view tree is flattened by views, and the single ArcadeView in it exposes the running
 * game. Some tests reach private fields by reflection to set up a known board or track.
 */
package com.quanoro.nativeapp.ai

import android.app.Application
import android.view.ContextThemeWrapper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import com.quanoro.nativeapp.R
import com.quanoro.nativeapp.ai.arcade.BlockDrop
import com.quanoro.nativeapp.ai.arcade.Key
import com.quanoro.nativeapp.ai.arcade.MemoryGame
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class RetroArcadeTest {
    private val context = ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppTheme)

    /**
     * Lists view itself first, then all its descendants depth-first.
     */
    private fun views(view: View): List<View> =
        listOf(view) + if (view is ViewGroup) (0 until view.childCount).flatMap { views(view.getChildAt(it)) } else emptyList()
    private fun shown() = views(ShadowDialog.getLatestDialog().window!!.decorView)
    private fun arcade() = shown().filterIsInstance<RetroArcade.ArcadeView>().single()
    private fun tap(label: String) = shown().filterIsInstance<Button>().single { it.text == label }.performClick()
    private fun texts() = shown().filterIsInstance<TextView>().map { it.text.toString() }

    @Test
    fun blockDropClearsAFullRow() {
        RetroArcade.show(context, "Nova", false, "Block Drop")
        val game = arcade().game as BlockDrop
        // Fills row 19 completely so the next drop clears it; afterwards exactly 4 nonzero cells
        // may remain.
        game.board[19].fill(1)
        tap("Drop")
        assertEquals(1, game.lines)
        assertEquals(4, game.board.sumOf { row -> row.count { it != 0 } })
        assertTrue(texts().any { it.startsWith("SCORE") && "LINES 1" in it })
    }

    @Test
    fun memoryMatchEndsWhenAllPairsMatch() {
        RetroArcade.show(context, "Nova", false, "Memory Match")
        val game = arcade().game as MemoryGame
        // Reads the private card values by reflection so the tiles of each value from 0 to 7 can
        // be flipped one after another.
        @Suppress("UNCHECKED_CAST")
        val cards = MemoryGame::class.java.getDeclaredField("cards").apply { isAccessible = true }.get(game) as List<Int>
        var at = 0
        // The test tracks the cursor from 0 on a grid 4 wide: row is at / 4, column is at % 4.
        // From 0 to tile 6, one ▼ gives 4, then two ▶ give 6.
        for (value in 0..7) cards.indices.filter { cards[it] == value }.forEach { tile ->
            while (at / 4 < tile / 4) { tap("▼"); at += 4 }
            while (at / 4 > tile / 4) { tap("▲"); at -= 4 }
            while (at % 4 < tile % 4) { tap("▶"); at++ }
            while (at % 4 > tile % 4) { tap("◀"); at-- }
            tap("Flip")
        }
        assertTrue(game.ended)
        assertTrue(texts().any { it.endsWith("All pairs found in 8 turns!") })
    }

    @Test
    fun coinCollectorJumpOntoThePlatformTakesItsCoins() {
        RetroArcade.show(context, "Nova", false, "Coin Collector")
        val game = arcade().game
        // 200 steps of 0.02 s simulate 4 s, with a jump at step 140, 2.8 s in; update stops once
        // the game has ended.
        repeat(200) { if (it == 140) tap("Jump"); if (!game.ended) game.update(.02f) }
        assertEquals(30, game.score)
    }

    @Test
    fun pixelRunnerStandingStillIsHitByTheFirstObstacle() {
        // 20 fresh games, each of which must end with "Obstacle hit" within 200 steps when the
        // runner never jumps.
        repeat(20) {
            RetroArcade.show(context, "Nova", false, "Pixel Runner")
            val game = arcade().game
            repeat(200) { if (!game.ended) game.update(.02f) }
            assertEquals("Obstacle hit", game.result)
        }
    }

    @Test
    fun kartOnABarrierFallsBehind() {
        RetroArcade.show(context, "Nova", false, "Krew Kart")
        val game = arcade().game
        // Replaces all obstacles with a single one at 60, 290; three taps of P1 ◀ then move player
        // 1 onto it.
        @Suppress("UNCHECKED_CAST")
        (game.javaClass.getDeclaredField("obstacles").apply { isAccessible = true }.get(game) as MutableList<Pair<Float, Float>>).run { clear(); add(60f to 290f) }
        repeat(3) { tap("P1 ◀") }
        // Both players press their action key on every 0.05 s step until the race ends, so the
        // barrier is what separates them.
        while (!game.ended) { arcade().press(Key.P1_ACTION); arcade().press(Key.P2_ACTION); game.update(.05f) }
        assertEquals("Player 2 wins the race!", game.result)
    }
}
