/*
 * Groups four optional appearance strings for a chat; null leaves each unset.
 */
package com.quanoro.nativeapp

data class KrewChatTheme(
    val color: String? = null,
    val imageUrl: String? = null,
    val incomingBubble: String? = null,
    val outgoingBubble: String? = null
)
