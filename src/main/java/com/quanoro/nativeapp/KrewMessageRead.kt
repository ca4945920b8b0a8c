/*
 * Immutable record of a user's id, name, avatar and time, all strings.
 */
package com.quanoro.nativeapp

data class KrewMessageRead(
    val userId: String,
    val userName: String,
    val userAvatar: String,
    val time: String
)
