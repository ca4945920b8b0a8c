/*
 * Records one emoji reaction together with the reacting user's ID and name.
 */
package com.quanoro.nativeapp.architecture.domain.model

data class MessageReaction(
    val id: String,
    val emoji: String,
    val userId: String,
    val userName: String
)
