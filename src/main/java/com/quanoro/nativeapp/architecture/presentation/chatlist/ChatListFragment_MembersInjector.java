/*
 * Fills a ChatListFragment's image loader field from a Dagger provider. injectMembers takes one
 * value from the provider and assigns it directly to the fragment's field, so that field must be
 * reachable from this package.
 */
package com.quanoro.nativeapp.architecture.presentation.chatlist;

import com.quanoro.nativeapp.architecture.util.KrewImageLoader;

import dagger.MembersInjector;
import dagger.internal.Provider;

public final class ChatListFragment_MembersInjector implements MembersInjector<ChatListFragment> {
  private final Provider<KrewImageLoader> imagesProvider;

  public ChatListFragment_MembersInjector(Provider<KrewImageLoader> imagesProvider) {
    this.imagesProvider = imagesProvider;
  }

  public static MembersInjector<ChatListFragment> create(
      Provider<KrewImageLoader> imagesProvider) {
    return new ChatListFragment_MembersInjector(imagesProvider);
  }

  @Override
  public void injectMembers(ChatListFragment instance) {
    // The provider is queried on every injection, so sharing depends on its own scoping.
    injectImages(instance, imagesProvider.get());
  }

  public static void injectImages(ChatListFragment instance, KrewImageLoader images) {
    instance.images = images;
  }
}
