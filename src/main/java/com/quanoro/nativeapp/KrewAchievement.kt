/*
 * Immutable achievement record carrying display text, an icon, and unlocked and pinned flags.
 */
package com.quanoro.nativeapp

data class KrewAchievement(
    val key: String,
    val name: String,
    val description: String,
    val icon: String,
    val unlocked: Boolean,
    val pinned: Boolean,
)
