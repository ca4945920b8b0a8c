/*
 * Declares the one method through which a component fills MainActivity's injected fields.
 */
package com.quanoro.nativeapp;

public interface MainActivity_GeneratedInjector {
  void injectMainActivity(MainActivity mainActivity);
}
