/*
 * Creates ChatSyncWorker objects whose Context and WorkerParameters are known only at call time,
 * combining them with chat and message repositories taken from injected providers.
 */
package com.quanoro.nativeapp.architecture.sync;

import android.content.Context;

import androidx.work.WorkerParameters;

import com.quanoro.nativeapp.architecture.domain.repository.IChatRepository;
import com.quanoro.nativeapp.architecture.domain.repository.IMessageRepository;

import dagger.internal.Provider;

public final class ChatSyncWorker_Factory {
  private final Provider<IChatRepository> chatsProvider;

  private final Provider<IMessageRepository> messagesProvider;

  public ChatSyncWorker_Factory(Provider<IChatRepository> chatsProvider,
      Provider<IMessageRepository> messagesProvider) {
    this.chatsProvider = chatsProvider;
    this.messagesProvider = messagesProvider;
  }

  /**
   * Reads both providers on every call, so each worker gets whatever instances the bindings hand
   * out at that moment. Context and params pass through unchanged.
   */
  public ChatSyncWorker get(Context context, WorkerParameters params) {
    return newInstance(context, params, chatsProvider.get(), messagesProvider.get());
  }

  public static ChatSyncWorker_Factory create(Provider<IChatRepository> chatsProvider,
      Provider<IMessageRepository> messagesProvider) {
    return new ChatSyncWorker_Factory(chatsProvider, messagesProvider);
  }

  /**
   * Direct construction path with no provider lookups, used by get().
   */
  public static ChatSyncWorker newInstance(Context context, WorkerParameters params,
      IChatRepository chats, IMessageRepository messages) {
    return new ChatSyncWorker(context, params, chats, messages);
  }
}
