/*
 * Declares the one method through which a component fills KrewApplication's injected fields.
 */
package com.quanoro.nativeapp;

public interface KrewApplication_GeneratedInjector {
  void injectKrewApplication(KrewApplication krewApplication);
}
