/*
 * Stand-in for the Nitro core's NitroModules: the native module JS asks for first to install Nitro.
 * React creates it with the app's React context, which it keeps as applicationContext, so hybrid
 * objects reach the app and its current activity. NitroModulesPackage lets the host create it by
 * name.
 */
package com.margelo.nitro

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule

class NitroModules(context: ReactApplicationContext) : ReactContextBaseJavaModule(context) {
  init {
    applicationContext = context
  }

  override fun getName(): String = NAME

  companion object {
    const val NAME = "NitroModules"

    @JvmStatic
    var applicationContext: ReactApplicationContext? = null
  }
}

class NitroModulesPackage : ReactPackage {
  override fun getModule(name: String, reactContext: ReactApplicationContext): NativeModule? =
    if (name == NitroModules.NAME) NitroModules(reactContext) else null
}
