/*
 * Declares the entry point that injects a ChatFragment's fields.
 */
package com.quanoro.nativeapp.architecture.presentation.chat;

public interface ChatFragment_GeneratedInjector {
  void injectChatFragment(ChatFragment chatFragment);
}
