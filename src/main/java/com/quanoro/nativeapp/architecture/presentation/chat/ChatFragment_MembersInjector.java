/*
 * Fills a ChatFragment's image loader and realtime coordinator fields from Dagger providers.
 * injectMembers asks each provider for a value in turn, images first, then realtime, and assigns
 * the value straight to the fragment's field. Those fields must therefore be reachable from this
 * package.
 */
package com.quanoro.nativeapp.architecture.presentation.chat;

import com.quanoro.nativeapp.architecture.realtime.RealtimeCoordinator;
import com.quanoro.nativeapp.architecture.util.KrewImageLoader;

import dagger.MembersInjector;
import dagger.internal.Provider;

public final class ChatFragment_MembersInjector implements MembersInjector<ChatFragment> {
  private final Provider<KrewImageLoader> imagesProvider;

  private final Provider<RealtimeCoordinator> realtimeProvider;

  public ChatFragment_MembersInjector(Provider<KrewImageLoader> imagesProvider,
      Provider<RealtimeCoordinator> realtimeProvider) {
    this.imagesProvider = imagesProvider;
    this.realtimeProvider = realtimeProvider;
  }

  public static MembersInjector<ChatFragment> create(Provider<KrewImageLoader> imagesProvider,
      Provider<RealtimeCoordinator> realtimeProvider) {
    return new ChatFragment_MembersInjector(imagesProvider, realtimeProvider);
  }

  @Override
  public void injectMembers(ChatFragment instance) {
    // Each provider is queried on every injection, so whether instances are shared depends on how
    // the provider itself is scoped.
    injectImages(instance, imagesProvider.get());
    injectRealtime(instance, realtimeProvider.get());
  }

  /**
   * The static setters let callers that already hold a value assign it without going through the
   * providers.
   */
  public static void injectImages(ChatFragment instance, KrewImageLoader images) {
    instance.images = images;
  }

  public static void injectRealtime(ChatFragment instance, RealtimeCoordinator realtime) {
    instance.realtime = realtime;
  }
}
