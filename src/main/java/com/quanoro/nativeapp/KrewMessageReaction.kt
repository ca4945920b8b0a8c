/*
 * Immutable record pairing an emoji with a user's id, name, avatar and time strings.
 */
package com.quanoro.nativeapp

data class KrewMessageReaction(
    val id: String,
    val emoji: String,
    val userId: String,
    val userName: String,
    val userAvatar: String,
    val time: String
)
