/*
 * Game session state; board and players default to empty lists, while turn, winner and expiry
 * default to null.
 */
package com.quanoro.nativeapp

data class KrewGameSession(
    val id: String, val gameType: String, val chatId: String, val status: String,
    val board: List<String> = emptyList(), val turnUserId: String? = null,
    val players: List<KrewGamePlayer> = emptyList(),
    val winnerUserId: String? = null, val expiresAt: String? = null,
)
