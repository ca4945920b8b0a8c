/*
 * Describes one user as shown in the app, with identity, presence, story state, contact and
 * optional profile music.
 */
package com.quanoro.nativeapp

/**
 * Only id, name, handle, avatar and online must be given; the other fields default to null or
 * false, except showPresence, which defaults to true.
 */
data class KrewUser(
    val id: String,
    val name: String,
    val handle: String,
    val avatar: String,
    val online: Boolean,
    val hasStory: Boolean = false,
    val storySeen: Boolean = false,
    val lastSeen: String? = null,
    val showPresence: Boolean = true,
    val accountId: String? = null,
    val profileId: String? = null,
    val conversationBoundProfile: Boolean = false,
    val boundChatId: String? = null,
    val phone: String? = null,
    val viewedAt: String? = null,
    val profileMusic: KrewProfileMusic? = null,
)
