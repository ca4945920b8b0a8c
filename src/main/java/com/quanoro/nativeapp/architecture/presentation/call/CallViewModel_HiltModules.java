/*
 * Registers CallViewModel with Hilt's view-model maps under a lazy class key. KeyModule adds that
 * key to the key set with a true marker, and BindsModule maps the same key to the view model,
 * exposed as ViewModel.
 */
package com.quanoro.nativeapp.architecture.presentation.call;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.hilt.android.internal.lifecycle.HiltViewModelMap;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class CallViewModel_HiltModules {
  /**
   * The private constructor keeps this container of the two modules from being instantiated.
   */
  private CallViewModel_HiltModules() {
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoMap
    @LazyClassKey(CallViewModel.class)
    @HiltViewModelMap.KeySet
    public static boolean provide() {
      // Only the key's presence in the set matters; the value is a fixed marker.
      return true;
    }
  }

  @dagger.Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    @Binds
    @IntoMap
    @LazyClassKey(CallViewModel.class)
    @HiltViewModelMap
    public abstract ViewModel binds(CallViewModel vm);
  }
}
