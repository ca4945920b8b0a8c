/*
 * Shows chats as list rows. ListAdapter diffs each submitted list by chat id, and each row binds
 * avatar, story ring, presence, text, time and unread badge. It sends taps and long presses back
 * to the caller.
 */
package com.quanoro.nativeapp.architecture.presentation.chatlist

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.view.isVisible
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import com.quanoro.nativeapp.architecture.domain.model.Chat
import com.quanoro.nativeapp.architecture.util.KrewImageLoader
import com.quanoro.nativeapp.architecture.util.TimeUtils
import com.quanoro.nativeapp.databinding.ItemChatV2Binding

class ChatListAdapter(
    private val images: KrewImageLoader,
    private val onClick: (Chat) -> Unit,
    private val onLongClick: (Chat, View) -> Unit,
) : ListAdapter<Chat, ChatListAdapter.Holder>(Diff) {
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        Holder(ItemChatV2Binding.inflate(LayoutInflater.from(parent.context), parent, false))

    override fun onBindViewHolder(holder: Holder, position: Int) = holder.bind(getItem(position))

    inner class Holder(private val binding: ItemChatV2Binding) : RecyclerView.ViewHolder(binding.root) {
        fun bind(chat: Chat) {
            // Uses the chat's own avatar, else the peer's.
            images.load(binding.avatar, chat.avatarUrl ?: chat.peer.avatarUrl)
            // The ring shows only for a story not yet seen.
            binding.storyRing.isVisible = chat.peer.hasStory && !chat.peer.storySeen
            binding.onlineDot.isVisible = chat.peer.online
            binding.title.text = chat.title
            binding.preview.text = chat.lastMessage
            // A time of 0 or less leaves the time blank.
            binding.time.text = if (chat.latestMessageAtMs > 0) TimeUtils.chatTime(chat.latestMessageAtMs) else ""
            // The badge is hidden at zero but its text is still set.
            binding.unread.isVisible = chat.unreadCount > 0
            binding.unread.text = chat.unreadCount.toString()
            // Listeners are set again on every bind, so a recycled row reports the chat it shows
            // now.
            binding.root.setOnClickListener { onClick(chat) }
            binding.root.setOnLongClickListener { onLongClick(chat, it); true }
        }
    }

    private object Diff : DiffUtil.ItemCallback<Chat>() {
        /**
         * Rows match by id; Chat equality decides whether a matched row is bound again.
         */
        override fun areItemsTheSame(old: Chat, new: Chat) = old.id == new.id
        override fun areContentsTheSame(old: Chat, new: Chat) = old == new
    }
}
