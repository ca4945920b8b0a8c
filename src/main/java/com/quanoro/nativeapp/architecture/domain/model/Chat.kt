/*
 * Describes one chat for the domain layer, with its peer, pin state, unread count and millisecond
 * timestamps.
 */
package com.quanoro.nativeapp.architecture.domain.model

data class Chat(
    val id: String,
    val profileScope: String,
    val peer: User,
    val title: String,
    val avatarUrl: String?,
    val lastMessage: String,
    val latestMessageAtMs: Long,
    val unreadCount: Int,
    val pinned: Boolean,
    val pinOrder: Int?,
    val isGroup: Boolean,
    val updatedAtMs: Long
)
