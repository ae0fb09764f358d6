/*
 * Registers CarryComposerFieldManager, so React Native can mount "CarryComposerField". The package
 * has no native modules.
 */
package com.dorvovik.carry.composer

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ViewManager

class CarryComposerFieldPackage : ReactPackage {
  override fun createViewManagers(reactContext: ReactApplicationContext): List<ViewManager<*, *>> =
    listOf(CarryComposerFieldManager())
}
