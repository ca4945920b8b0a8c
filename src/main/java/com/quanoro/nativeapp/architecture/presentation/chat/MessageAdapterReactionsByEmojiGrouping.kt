/*
 * Exposes reactions as a Kotlin Grouping, so operations such as eachCount can tally them per
 * emoji.
 */
package com.quanoro.nativeapp.architecture.presentation.chat

import com.quanoro.nativeapp.architecture.domain.model.MessageReaction

// Groups reactions by emoji.
class MessageAdapterReactionsByEmojiGrouping(
    private val source: Iterable<MessageReaction>
) : Grouping<MessageReaction, String> {
    override fun sourceIterator(): Iterator<MessageReaction> = source.iterator()
    /**
     * Keys must match exactly to share a group.
     */
    override fun keyOf(element: MessageReaction): String = element.emoji
}
