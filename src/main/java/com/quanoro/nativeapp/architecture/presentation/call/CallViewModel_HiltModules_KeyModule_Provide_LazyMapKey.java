/*
 * Names CallViewModel as the string key for the key-set entry, and the typed field keeps a direct
 * reference to the class.
 */
package com.quanoro.nativeapp.architecture.presentation.call;

public final class CallViewModel_HiltModules_KeyModule_Provide_LazyMapKey {
  static CallViewModel keepFieldType;

  public static String lazyClassKeyName = "com.quanoro.nativeapp.architecture.presentation.call.CallViewModel";
}
