/*
 * Stand-in for React Native's ReactModuleInfo: what a package says about one of its modules. The
 * host only needs the names its provider lists, so nothing here keeps the details.
 */
package com.facebook.react.module.model;

public class ReactModuleInfo {
  public ReactModuleInfo(
      String name,
      String className,
      boolean canOverrideExistingModule,
      boolean needsEagerInit,
      boolean isCxxModule,
      boolean isTurboModule) {}
}
