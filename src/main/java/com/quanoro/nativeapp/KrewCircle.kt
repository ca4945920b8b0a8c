/*
 * Holds a circle as an immutable value: its name, emoji, optional image, pin state and counts.
 */
package com.quanoro.nativeapp

/**
 * Owner, member and admin lists and both permission flags default to absent, empty or false.
 */
data class KrewCircle(
    val id: String,
    val name: String,
    val description: String,
    val emoji: String,
    val imageUrl: String?,
    val pinned: Boolean,
    val memberCount: Int,
    val unseenPostCount: Int,
    val ownerId: String? = null,
    val memberIds: List<String> = emptyList(),
    val adminIds: List<String> = emptyList(),
    val canEdit: Boolean = false,
    val canManageMembers: Boolean = false
)
