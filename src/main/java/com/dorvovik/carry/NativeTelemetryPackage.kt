/*
 * Makes NativeTelemetryModule available to React Native under the name NativeTelemetry. getModule
 * builds a new module only for that exact name and returns null for any other. The info provider
 * describes the same name and class as a TurboModule that is not created eagerly and cannot
 * replace an existing module.
 */
package com.dorvovik.carry

import com.facebook.react.BaseReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.module.model.ReactModuleInfo
import com.facebook.react.module.model.ReactModuleInfoProvider

/**
 * Registers the Carry-owned telemetry TurboModule, reported as a
 * TurboModule in its module info.
 */
class NativeTelemetryPackage : BaseReactPackage() {
  override fun getModule(name: String, reactContext: ReactApplicationContext): NativeModule? =
    if (name == "NativeTelemetry") NativeTelemetryModule(reactContext) else null

  override fun getReactModuleInfoProvider() = ReactModuleInfoProvider {
    mapOf(
      "NativeTelemetry" to ReactModuleInfo(
        "NativeTelemetry",
        NativeTelemetryModule::class.java.name,
        false, // canOverrideExistingModule
        false, // needsEagerInit
        false, // isCxxModule
        true,  // isTurboModule
      )
    )
  }
}
