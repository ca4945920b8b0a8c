/*
 * Holds a mood's type, text, emoji and expiry, all optional.
 */
package com.quanoro.nativeapp

data class KrewMood(
    val type: String?,
    val text: String?,
    val emoji: String?,
    val expiresAt: String?,
)
