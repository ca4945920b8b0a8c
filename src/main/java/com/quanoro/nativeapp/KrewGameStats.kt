/*
 * Aggregate game counters, with the win rate held as a Double.
 */
package com.quanoro.nativeapp

data class KrewGameStats(
    val gamesPlayed: Int, val gamesWon: Int, val gamesLost: Int,
    val winRate: Double, val bestSnakeScore: Int, val ticTacToeWins: Int,
)
