/*
 * Room row for one chat's list summary, unread count and pin state.
 */
package com.quanoro.nativeapp.architecture.data.local.entity

import androidx.room.Entity

/**
 * Key pairs profileScope with id, so an id may repeat across scopes.
 */
@Entity(tableName = "chats_v2", primaryKeys = ["profileScope", "id"])
data class ChatEntity(
  val profileScope: String,
  val id: String,
  val peerUserId: String,
  val title: String,
  val avatarUrl: String?,
  val lastMessage: String,
  val latestMessageAtMs: Long,
  val unreadCount: Int,
  val pinned: Boolean,
  val pinOrder: Int?,
  val isGroup: Boolean,
  val updatedAtMs: Long,
  val rawJson: String?,
)
