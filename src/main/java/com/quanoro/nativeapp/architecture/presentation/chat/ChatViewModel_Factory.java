/*
 * Builds ChatViewModel instances for Dagger from a saved-state handle, a message repository and a
 * chat repository. The constructor stores the three providers. Each get call pulls one value from
 * every provider and passes them to newInstance, which calls the ChatViewModel constructor with
 * them in the same order. The result is a new view model on each call, fed with whatever the
 * providers return at that moment.
 */
package com.quanoro.nativeapp.architecture.presentation.chat;

import androidx.lifecycle.SavedStateHandle;

import com.quanoro.nativeapp.architecture.domain.repository.IChatRepository;
import com.quanoro.nativeapp.architecture.domain.repository.IMessageRepository;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class ChatViewModel_Factory implements Factory<ChatViewModel> {
  private final Provider<SavedStateHandle> savedStateHandleProvider;

  private final Provider<IMessageRepository> repositoryProvider;

  private final Provider<IChatRepository> chatsProvider;

  public ChatViewModel_Factory(Provider<SavedStateHandle> savedStateHandleProvider,
      Provider<IMessageRepository> repositoryProvider,
      Provider<IChatRepository> chatsProvider) {
    this.savedStateHandleProvider = savedStateHandleProvider;
    this.repositoryProvider = repositoryProvider;
    this.chatsProvider = chatsProvider;
  }

  @Override
  public ChatViewModel get() {
    // Values are fetched in constructor order: saved state, then message repository, then chat
    // repository.
    return newInstance(savedStateHandleProvider.get(), repositoryProvider.get(), chatsProvider.get());
  }

  public static ChatViewModel_Factory create(Provider<SavedStateHandle> savedStateHandleProvider,
      Provider<IMessageRepository> repositoryProvider, Provider<IChatRepository> chatsProvider) {
    return new ChatViewModel_Factory(savedStateHandleProvider, repositoryProvider, chatsProvider);
  }

  /**
   * Lets callers that already hold the three dependencies build a view model without providers.
   */
  public static ChatViewModel newInstance(SavedStateHandle savedStateHandle,
      IMessageRepository repository, IChatRepository chats) {
    return new ChatViewModel(savedStateHandle, repository, chats);
  }
}
