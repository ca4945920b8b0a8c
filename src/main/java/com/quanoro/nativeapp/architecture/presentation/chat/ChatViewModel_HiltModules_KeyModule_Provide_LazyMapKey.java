/*
 * Names ChatViewModel as the string key for the key-set entry, and the typed field keeps a direct
 * reference to the class.
 */
package com.quanoro.nativeapp.architecture.presentation.chat;

public final class ChatViewModel_HiltModules_KeyModule_Provide_LazyMapKey {
  static ChatViewModel keepFieldType;

  public static String lazyClassKeyName = "com.quanoro.nativeapp.architecture.presentation.chat.ChatViewModel";
}
