/*
 * Fills MainActivity's five fields with lazy handles to the realtime coordinator, the chat and
 * message repositories, the database factory and the user repository. Nothing is built at
 * injection time; each dependency is created only when the activity first calls get on its handle.
 */
package com.quanoro.nativeapp;

import com.quanoro.nativeapp.architecture.data.local.KrewDatabaseFactory;
import com.quanoro.nativeapp.architecture.data.repository.UserRepository;
import com.quanoro.nativeapp.architecture.domain.repository.IChatRepository;
import com.quanoro.nativeapp.architecture.domain.repository.IMessageRepository;
import com.quanoro.nativeapp.architecture.realtime.RealtimeCoordinator;

import dagger.Lazy;
import dagger.MembersInjector;
import dagger.internal.DoubleCheck;
import dagger.internal.Provider;

@SuppressWarnings({
    "unchecked",
    "rawtypes"
})
public final class MainActivity_MembersInjector implements MembersInjector<MainActivity> {
  // Providers are supplied once at construction, and each is wrapped again on every injectMembers
  // call.
  private final Provider<RealtimeCoordinator> sharedRealtimeProvider;

  private final Provider<IChatRepository> roomChatRepositoryProvider;

  private final Provider<IMessageRepository> roomMessageRepositoryProvider;

  private final Provider<KrewDatabaseFactory> roomDatabaseFactoryProvider;

  private final Provider<UserRepository> roomUserRepositoryProvider;

  public MainActivity_MembersInjector(Provider<RealtimeCoordinator> sharedRealtimeProvider,
      Provider<IChatRepository> roomChatRepositoryProvider,
      Provider<IMessageRepository> roomMessageRepositoryProvider,
      Provider<KrewDatabaseFactory> roomDatabaseFactoryProvider,
      Provider<UserRepository> roomUserRepositoryProvider) {
    this.sharedRealtimeProvider = sharedRealtimeProvider;
    this.roomChatRepositoryProvider = roomChatRepositoryProvider;
    this.roomMessageRepositoryProvider = roomMessageRepositoryProvider;
    this.roomDatabaseFactoryProvider = roomDatabaseFactoryProvider;
    this.roomUserRepositoryProvider = roomUserRepositoryProvider;
  }

  public static MembersInjector<MainActivity> create(
      Provider<RealtimeCoordinator> sharedRealtimeProvider,
      Provider<IChatRepository> roomChatRepositoryProvider,
      Provider<IMessageRepository> roomMessageRepositoryProvider,
      Provider<KrewDatabaseFactory> roomDatabaseFactoryProvider,
      Provider<UserRepository> roomUserRepositoryProvider) {
    return new MainActivity_MembersInjector(sharedRealtimeProvider, roomChatRepositoryProvider, roomMessageRepositoryProvider, roomDatabaseFactoryProvider, roomUserRepositoryProvider);
  }

  // Each provider is wrapped with DoubleCheck.lazy, so the first get on a handle asks the provider
  // and later gets return that same object. For example, two calls to
  // roomChatRepositoryProvider.get() from the activity yield one repository. Each injectMembers
  // call makes new handles, so this caching lasts only as long as the activity keeps them.
  @Override
  public void injectMembers(MainActivity instance) {
    // Wrapping order has no effect, since no dependency is created here.
    injectSharedRealtimeProvider(instance, DoubleCheck.lazy(sharedRealtimeProvider));
    injectRoomChatRepositoryProvider(instance, DoubleCheck.lazy(roomChatRepositoryProvider));
    injectRoomMessageRepositoryProvider(instance, DoubleCheck.lazy(roomMessageRepositoryProvider));
    injectRoomDatabaseFactoryProvider(instance, DoubleCheck.lazy(roomDatabaseFactoryProvider));
    injectRoomUserRepositoryProvider(instance, DoubleCheck.lazy(roomUserRepositoryProvider));
  }

  // Each setter assigns the Lazy directly to the field of the same name; these fields end in
  // Provider yet hold Lazy handles, not providers.
  public static void injectSharedRealtimeProvider(MainActivity instance,
      Lazy<RealtimeCoordinator> sharedRealtimeProvider) {
    instance.sharedRealtimeProvider = sharedRealtimeProvider;
  }

  public static void injectRoomChatRepositoryProvider(MainActivity instance,
      Lazy<IChatRepository> roomChatRepositoryProvider) {
    instance.roomChatRepositoryProvider = roomChatRepositoryProvider;
  }

  public static void injectRoomMessageRepositoryProvider(MainActivity instance,
      Lazy<IMessageRepository> roomMessageRepositoryProvider) {
    instance.roomMessageRepositoryProvider = roomMessageRepositoryProvider;
  }

  public static void injectRoomDatabaseFactoryProvider(MainActivity instance,
      Lazy<KrewDatabaseFactory> roomDatabaseFactoryProvider) {
    instance.roomDatabaseFactoryProvider = roomDatabaseFactoryProvider;
  }

  public static void injectRoomUserRepositoryProvider(MainActivity instance,
      Lazy<UserRepository> roomUserRepositoryProvider) {
    instance.roomUserRepositoryProvider = roomUserRepositoryProvider;
  }
}
