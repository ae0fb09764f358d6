/*
 * Registers NativeCarryEventEmitterModule under the name "NativeCarryEventEmitter". getModule
 * creates it only when asked for that name, and the info provider describes it as a lazily created
 * turbo module.
 */
package com.dorvovik.carry

import com.facebook.react.BaseReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.module.model.ReactModuleInfo
import com.facebook.react.module.model.ReactModuleInfoProvider

class NativeCarryEventEmitterPackage : BaseReactPackage() {
    override fun getModule(name: String, reactContext: ReactApplicationContext): NativeModule? {
        // Each call builds a new module, and each new module posts a start for its own
        // CarryDayWatch.
        return if (name == "NativeCarryEventEmitter") {
            NativeCarryEventEmitterModule(reactContext)
        } else {
            null
        }
    }

    override fun getReactModuleInfoProvider(): ReactModuleInfoProvider {
        return ReactModuleInfoProvider {
            // needsEagerInit is false, so the module, and with it the day watch, exists only once
            // JS first requires it.
            mapOf(
                "NativeCarryEventEmitter" to ReactModuleInfo(
                    "NativeCarryEventEmitter",
                    NativeCarryEventEmitterModule::class.java.name,
                    false, // canOverrideExistingModule
                    false, // needsEagerInit
                    false, // isCxxModule
                    true // isTurboModule
                )
            )
        }
    }
}
