package com.quanoro.nativeapp.architecture.sync;

import androidx.hilt.work.WorkerAssistedFactory;
import androidx.work.ListenableWorker;

import dagger.Binds;
import dagger.multibindings.IntoMap;
import dagger.multibindings.StringKey;

/**
 * Puts the {@link ChatSyncWorker} assisted factory into the worker factory map,
 * keyed by the worker's class name.
 */
@dagger.Module
public interface ChatSyncWorker_HiltModule {
  /**
   * The key must equal ChatSyncWorker's fully qualified class name. After a rename or move,
   * lookups by class name no longer find this factory.
   */
  @Binds
  @IntoMap
  @StringKey("com.quanoro.nativeapp.architecture.sync.ChatSyncWorker")
  WorkerAssistedFactory<? extends ListenableWorker> bind(ChatSyncWorker_AssistedFactory factory);
}
