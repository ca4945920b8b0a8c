/*
 * Fills KrewApplication's worker factory and sync scheduler fields from the two providers passed
 * in at construction.
 */
package com.quanoro.nativeapp;

import androidx.hilt.work.HiltWorkerFactory;

import com.quanoro.nativeapp.architecture.sync.SyncScheduler;

import dagger.MembersInjector;
import dagger.internal.Provider;

@SuppressWarnings({
    "unchecked",
    "rawtypes"
})
public final class KrewApplication_MembersInjector implements MembersInjector<KrewApplication> {
  private final Provider<HiltWorkerFactory> workerFactoryProvider;

  private final Provider<SyncScheduler> syncSchedulerProvider;

  public KrewApplication_MembersInjector(Provider<HiltWorkerFactory> workerFactoryProvider,
      Provider<SyncScheduler> syncSchedulerProvider) {
    this.workerFactoryProvider = workerFactoryProvider;
    this.syncSchedulerProvider = syncSchedulerProvider;
  }

  public static MembersInjector<KrewApplication> create(
      Provider<HiltWorkerFactory> workerFactoryProvider,
      Provider<SyncScheduler> syncSchedulerProvider) {
    return new KrewApplication_MembersInjector(workerFactoryProvider, syncSchedulerProvider);
  }

  // Calls each provider's get once per injection, worker factory first, and writes the results
  // straight into the instance's fields, so those fields must be visible within this package.
  @Override
  public void injectMembers(KrewApplication instance) {
    injectWorkerFactory(instance, workerFactoryProvider.get());
    injectSyncScheduler(instance, syncSchedulerProvider.get());
  }

  // These static setters let a component write a value it already holds without building an
  // injector; they do not check for null.
  public static void injectWorkerFactory(KrewApplication instance, HiltWorkerFactory workerFactory) {
    instance.workerFactory = workerFactory;
  }

  public static void injectSyncScheduler(KrewApplication instance, SyncScheduler syncScheduler) {
    instance.syncScheduler = syncScheduler;
  }
}
