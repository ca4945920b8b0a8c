/*
 * Names CallViewModel as a string map key, and the typed static field keeps a direct reference to
 * that class.
 */
package com.quanoro.nativeapp.architecture.presentation.call;

public final class CallViewModel_HiltModules_BindsModule_Binds_LazyMapKey {
  static CallViewModel keepFieldType;

  public static String lazyClassKeyName = "com.quanoro.nativeapp.architecture.presentation.call.CallViewModel";
}
