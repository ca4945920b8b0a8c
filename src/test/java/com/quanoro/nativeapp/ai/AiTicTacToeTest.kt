/*
 * Checks bestMove on row-major boards: it blocks X's top row at 2, then completes O's middle row
 * at 5 instead of blocking.
 */
package com.quanoro.nativeapp.ai

import org.junit.Assert.assertEquals
import org.junit.Test

class AiTicTacToeTest {
    @Test
    fun blocksAWinningLineAndTakesAWin() {
        assertEquals(2, AiTicTacToe.bestMove("XX  O    ".toCharArray()))
        assertEquals(5, AiTicTacToe.bestMove("XX OO X  ".toCharArray()))
    }
}
