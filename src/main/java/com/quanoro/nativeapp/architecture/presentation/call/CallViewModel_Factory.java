/*
 * Supplies CallViewModel instances to Dagger through one shared factory object; get delegates to
 * newInstance, which calls the no-argument constructor, so every call returns a new view model.
 */
package com.quanoro.nativeapp.architecture.presentation.call;

import dagger.internal.Factory;

public final class CallViewModel_Factory implements Factory<CallViewModel> {
  @Override
  public CallViewModel get() {
    return newInstance();
  }

  public static CallViewModel_Factory create() {
    return InstanceHolder.INSTANCE;
  }

  public static CallViewModel newInstance() {
    return new CallViewModel();
  }

  /**
   * The nested holder class creates the shared instance on first use.
   */
  private static final class InstanceHolder {
    static final CallViewModel_Factory INSTANCE = new CallViewModel_Factory();
  }
}
