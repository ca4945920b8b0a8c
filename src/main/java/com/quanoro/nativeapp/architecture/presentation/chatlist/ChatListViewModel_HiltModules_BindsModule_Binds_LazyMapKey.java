/*
 * Names ChatListViewModel as a string map key, and the typed static field keeps a direct reference
 * to that class.
 */
package com.quanoro.nativeapp.architecture.presentation.chatlist;

public final class ChatListViewModel_HiltModules_BindsModule_Binds_LazyMapKey {
  static ChatListViewModel keepFieldType;

  public static String lazyClassKeyName = "com.quanoro.nativeapp.architecture.presentation.chatlist.ChatListViewModel";
}
