/*
 * Per-player game record; profile, position, score and duration are nullable.
 */
package com.quanoro.nativeapp

data class KrewGamePlayer(
    val userId: String, val profileId: String?,
    val position: String?, val score: Int?,
    val durationSeconds: Int?, val status: String,
)
