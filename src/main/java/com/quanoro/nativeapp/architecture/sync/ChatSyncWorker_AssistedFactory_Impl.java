/*
 * Adapts ChatSyncWorker_Factory to the ChatSyncWorker_AssistedFactory interface. create(context,
 * params) forwards both runtime arguments to the delegate, which adds the repository dependencies.
 * Both static methods wrap one new adapter in InstanceFactory, so every get() on the returned
 * provider yields that same adapter. The two differ only in the Provider type they return.
 */
package com.quanoro.nativeapp.architecture.sync;

import android.content.Context;

import androidx.work.WorkerParameters;

import dagger.internal.InstanceFactory;

import javax.inject.Provider;

public final class ChatSyncWorker_AssistedFactory_Impl implements ChatSyncWorker_AssistedFactory {
  private final ChatSyncWorker_Factory delegateFactory;

  ChatSyncWorker_AssistedFactory_Impl(ChatSyncWorker_Factory delegateFactory) {
    this.delegateFactory = delegateFactory;
  }

  @Override
  public ChatSyncWorker create(Context context, WorkerParameters params) {
    return delegateFactory.get(context, params);
  }

  public static Provider<ChatSyncWorker_AssistedFactory> create(
      ChatSyncWorker_Factory delegateFactory) {
    return InstanceFactory.create(new ChatSyncWorker_AssistedFactory_Impl(delegateFactory));
  }

  public static dagger.internal.Provider<ChatSyncWorker_AssistedFactory> createFactoryProvider(
      ChatSyncWorker_Factory delegateFactory) {
    return InstanceFactory.create(new ChatSyncWorker_AssistedFactory_Impl(delegateFactory));
  }
}
