/*
 * Chat list screen. It builds the adapter, search box, filter tabs and pull-to-refresh, and each
 * of them calls the view model. While the view is started it collects the view model's state and
 * applies it to the list, tabs, refresh spinner and an error toast. A tap opens the chat, passing
 * chatId and title; a long press offers pin or unpin and delete.
 */
package com.quanoro.nativeapp.architecture.presentation.chatlist

import android.os.Bundle
import android.view.View
import android.widget.PopupMenu
import android.widget.Toast
import androidx.core.os.bundleOf
import androidx.core.widget.doAfterTextChanged
import androidx.fragment.app.viewModels
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import androidx.navigation.fragment.findNavController
import androidx.recyclerview.widget.LinearLayoutManager
import com.quanoro.nativeapp.R
import com.quanoro.nativeapp.architecture.util.KrewImageLoader
import com.quanoro.nativeapp.architecture.util.viewBinding
import com.quanoro.nativeapp.databinding.FragmentChatListV2Binding
import dagger.hilt.android.AndroidEntryPoint
import javax.inject.Inject
import kotlinx.coroutines.launch

@AndroidEntryPoint
class ChatListFragment : Hilt_ChatListFragment(R.layout.fragment_chat_list_v2) {
    @Inject lateinit var images: KrewImageLoader
    private val viewModel: ChatListViewModel by viewModels()
    private val binding by viewBinding(FragmentChatListV2Binding::bind)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        val adapter = ChatListAdapter(images, onClick = { chat ->
            findNavController().navigate(R.id.action_chatList_to_chat, bundleOf("chatId" to chat.id, "title" to chat.title))
        }, onLongClick = { chat, anchor ->
            PopupMenu(requireContext(), anchor).apply {
                // The label follows the chat's pinned state at the moment of the press.
                menu.add(if (chat.pinned) "Unpin" else "Pin").setOnMenuItemClickListener { viewModel.togglePinned(chat); true }
                menu.add("Delete").setOnMenuItemClickListener { viewModel.delete(chat); true }
            }.show()
        })
        binding.list.layoutManager = LinearLayoutManager(requireContext())
        binding.list.adapter = adapter
        // Every text change sends the whole current query; null becomes "".
        binding.search.doAfterTextChanged { viewModel.search(it?.toString().orEmpty()) }
        // One map serves both the click handlers and the selected state of each tab.
        val tabs = mapOf(binding.filterAll to ChatFilter.ALL, binding.filterUnread to ChatFilter.UNREAD, binding.filterPinned to ChatFilter.PINNED)
        tabs.forEach { (tab, filter) -> tab.setOnClickListener { viewModel.setFilter(filter) } }
        binding.refresh.setOnRefreshListener { viewModel.refresh() }
        // Loads only on first creation; after a restore, refreshing is left to the user.
        if (savedInstanceState == null) viewModel.refresh()
        // Local to this view, so a new view toasts an error that is still in the state again.
        var shownError: String? = null
        viewLifecycleOwner.lifecycleScope.launch {
            // Collection stops below STARTED and starts again on return.
            viewLifecycleOwner.repeatOnLifecycle(Lifecycle.State.STARTED) {
                viewModel.state.collect { state ->
                    adapter.submitList(state.chats)
                    tabs.forEach { (tab, filter) -> tab.isSelected = filter == state.filter }
                    binding.refresh.isRefreshing = state.refreshing
                    // The same error in consecutive states toasts once. It toasts again only after
                    // the error changes or clears and comes back.
                    if (state.error != null && state.error != shownError) Toast.makeText(requireContext(), state.error, Toast.LENGTH_SHORT).show()
                    shownError = state.error
                }
            }
        }
    }
}
