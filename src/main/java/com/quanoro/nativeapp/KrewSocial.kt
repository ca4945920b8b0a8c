/*
 * Holds one immutable snapshot of social data; the last four lists default to empty, so callers
 * may omit them.
 */
package com.quanoro.nativeapp

data class KrewSocial(
  val users: List<KrewUser>,
  val circles: List<KrewCircle>,
  val stories: List<KrewStory>,
  val chats: List<KrewChat>,
  val posts: List<KrewPost> = emptyList(),
  val notifications: List<String> = emptyList(),
  val blockedUsers: List<KrewUser> = emptyList(),
  val closeFriendIds: List<String> = emptyList(),
)
