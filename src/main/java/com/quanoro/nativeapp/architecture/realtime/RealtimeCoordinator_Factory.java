/*
 * Builds RealtimeCoordinator instances for Dagger from six dependency providers. The constructor
 * and create only store the providers and never call them. Each get() pulls one value from every
 * provider and passes them to newInstance, which calls the RealtimeCoordinator constructor
 * directly. Whether those values are shared or fresh per call depends on how each provider was
 * bound, not on this class.
 */
package com.quanoro.nativeapp.architecture.realtime;

import com.quanoro.nativeapp.KrewApi;
import com.quanoro.nativeapp.KrewSession;
import com.quanoro.nativeapp.architecture.data.remote.KrewApiService;
import com.quanoro.nativeapp.architecture.data.repository.UserRepository;
import com.quanoro.nativeapp.architecture.domain.repository.IChatRepository;
import com.quanoro.nativeapp.architecture.domain.repository.IMessageRepository;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class RealtimeCoordinator_Factory implements Factory<RealtimeCoordinator> {
  private final Provider<KrewSession> sessionProvider;

  private final Provider<KrewApi> parserProvider;

  private final Provider<KrewApiService> remoteProvider;

  private final Provider<IChatRepository> chatsProvider;

  private final Provider<IMessageRepository> messagesProvider;

  private final Provider<UserRepository> usersProvider;

  public RealtimeCoordinator_Factory(Provider<KrewSession> sessionProvider,
      Provider<KrewApi> parserProvider, Provider<KrewApiService> remoteProvider,
      Provider<IChatRepository> chatsProvider, Provider<IMessageRepository> messagesProvider,
      Provider<UserRepository> usersProvider) {
    this.sessionProvider = sessionProvider;
    this.parserProvider = parserProvider;
    this.remoteProvider = remoteProvider;
    this.chatsProvider = chatsProvider;
    this.messagesProvider = messagesProvider;
    this.usersProvider = usersProvider;
  }

  @Override
  public RealtimeCoordinator get() {
    // Every call asks each provider again, so two get() calls yield two distinct
    // RealtimeCoordinator objects. Java evaluates the arguments left to right, so session is
    // fetched first and users last.
    return newInstance(sessionProvider.get(), parserProvider.get(), remoteProvider.get(), chatsProvider.get(), messagesProvider.get(), usersProvider.get());
  }

  /**
   * Static equivalent of the constructor with the same parameter order, which get() keeps when it
   * forwards the fetched values to newInstance.
   */
  public static RealtimeCoordinator_Factory create(Provider<KrewSession> sessionProvider,
      Provider<KrewApi> parserProvider, Provider<KrewApiService> remoteProvider,
      Provider<IChatRepository> chatsProvider, Provider<IMessageRepository> messagesProvider,
      Provider<UserRepository> usersProvider) {
    return new RealtimeCoordinator_Factory(sessionProvider, parserProvider, remoteProvider, chatsProvider, messagesProvider, usersProvider);
  }

  /**
   * Takes ready values instead of providers, so it performs no lookups and can be called without
   * any provider wiring.
   */
  public static RealtimeCoordinator newInstance(KrewSession session, KrewApi parser,
      KrewApiService remote, IChatRepository chats, IMessageRepository messages,
      UserRepository users) {
    return new RealtimeCoordinator(session, parser, remote, chats, messages, users);
  }
}
