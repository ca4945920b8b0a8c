/*
 * Wraps KeyModule.provide as a Dagger Factory of Boolean and shares one instance of it. get boxes
 * the true marker that provide returns, and create always hands back that same shared instance.
 */
package com.quanoro.nativeapp.architecture.presentation.call;

import dagger.internal.Factory;

public final class CallViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    return provide();
  }

  public static CallViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return CallViewModel_HiltModules.KeyModule.provide();
  }

  /**
   * The holder class builds the single instance on first access, using the JVM's class
   * initialization.
   */
  private static final class InstanceHolder {
    static final CallViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new CallViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
