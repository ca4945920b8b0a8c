package com.quanoro.nativeapp.architecture.sync;

import androidx.hilt.work.WorkerAssistedFactory;

import dagger.assisted.AssistedFactory;

/**
 * Assisted factory for {@link ChatSyncWorker}, bound by {@link ChatSyncWorker_HiltModule}.
 */
@AssistedFactory
public interface ChatSyncWorker_AssistedFactory
        extends WorkerAssistedFactory<ChatSyncWorker> {}
