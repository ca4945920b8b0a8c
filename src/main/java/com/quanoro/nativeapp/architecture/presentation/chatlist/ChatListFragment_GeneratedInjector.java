/*
 * Declares the entry point that injects a ChatListFragment's fields.
 */
package com.quanoro.nativeapp.architecture.presentation.chatlist;

public interface ChatListFragment_GeneratedInjector {
  void injectChatListFragment(ChatListFragment chatListFragment);
}
