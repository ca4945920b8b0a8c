/*
 * Names the three filters the chat list's tabs can select.
 */
package com.quanoro.nativeapp.architecture.presentation.chatlist

enum class ChatFilter { ALL, UNREAD, PINNED }
