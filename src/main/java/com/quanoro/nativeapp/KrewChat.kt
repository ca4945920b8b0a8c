/*
 * Holds one chat as an immutable value: the other user, unread count, preview text and messages,
 * plus pin, group, timer and theme settings.
 */
package com.quanoro.nativeapp

/**
 * Only the first six fields are required; the rest default to an unpinned, non-group chat.
 */
data class KrewChat(
    val id: String,
    val user: KrewUser,
    val unread: Int,
    val lastMessage: String,
    val time: String,
    val messages: List<KrewMessage>,
    val latestMessageTimestamp: Long = 0L,
    val pinned: Boolean = false,
    val pinOrder: Int? = null,
    val isGroup: Boolean = false,
    val memberIds: List<String> = emptyList(),
    val adminIds: List<String> = emptyList(),
    val canManageGroup: Boolean = false,
    val disappearSeconds: Int? = null,
    val theme: KrewChatTheme = KrewChatTheme(),
    val ghost: KrewGhostSession? = null
)
