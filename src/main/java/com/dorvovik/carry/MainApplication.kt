/*
 * Boots the native side of the app before React Native loads. onCreate installs crash reporting
 * and the telemetry writer. It then moves past incomplete tasks and notes to today through
 * DatabaseManager and records that run as a telemetry blob. After that it starts the memory
 * snapshotter and the ANR watchdog, registers the notification channels, and only then calls
 * loadReactNative. The React host is built lazily from reactNativeHost, whose package list adds
 * the app's own native packages to the autolinked ones.
 */
package com.dorvovik.carry

import android.app.Application
import android.util.Log
import com.facebook.react.PackageList
import com.facebook.react.ReactApplication
import com.facebook.react.ReactHost
import com.facebook.react.ReactNativeApplicationEntryPoint.loadReactNative
import com.facebook.react.ReactNativeHost
import com.facebook.react.ReactPackage
import com.facebook.react.bridge.ReactContext
import com.facebook.react.defaults.DefaultReactHost
import com.facebook.react.defaults.DefaultReactNativeHost
import com.dorvovik.carry.composer.CarryComposerFieldPackage
import com.dorvovik.carry.daylist.CarryDayListPackage
import com.dorvovik.carry.keyboard.CarryKeyboardDragPackage
import com.dorvovik.carry.notes.CarryNoteEditorPackage
import com.dorvovik.carry.toast.CarryToastPackage
import com.dorvovik.carry.video.CarryVideoPackage
import com.dorvovik.carry.yearview.CarryYearViewPackage
import org.json.JSONObject

class MainApplication : Application(), ReactApplication {

  /**
   * Packages come from the autolinked PackageList plus the app's own packages added below. A
   * module that JS asks for by name is only reachable if its package is added here.
   */
  override val reactNativeHost: ReactNativeHost =
      object : DefaultReactNativeHost(this) {
        override fun getPackages(): List<ReactPackage> =
            PackageList(this).packages.apply {
              add(NativeUtilsPackage())
              add(NativeTelemetryPackage())
              add(NativeCarryEventEmitterPackage())
              add(NativeCarryAlarmsPackage())
              add(NativeCarryHapticsPackage())
              add(CarryToastPackage())
              add(CarryDayListPackage())
              add(CarryComposerFieldPackage())
              add(CarryVideoPackage())
              add(CarryKeyboardDragPackage())
              add(CarryYearViewPackage())
              add(CarryNoteEditorPackage())
            }

        override fun getJSMainModuleName(): String = "index"

        // Developer support, such as the dev server and dev menu, is on only in debug builds.
        override fun getUseDeveloperSupport(): Boolean = BuildConfig.DEBUG

        override val isNewArchEnabled: Boolean = true
        override val isHermesEnabled: Boolean = true
      }

  /**
   * Lazy, so the host is created on the first read of reactHost rather than when the application
   * is constructed.
   */
  private val host: Lazy<ReactHost> = lazy {
    DefaultReactHost.getDefaultReactHost(applicationContext, reactNativeHost)
  }

  fun getReactContext(): ReactContext? {
      // Returns null until something has read reactHost, so calling this never creates the host as
      // a side effect. Once the host exists, this yields its current context, which may itself
      // still be null.
      return if (host.isInitialized()) host.value.currentReactContext else null
  }

  override val reactHost: ReactHost
    get() = host.value

  override fun onCreate() {
    super.onCreate()
    // Capture crashes first so the later boot steps are covered too.
    CarryCrashReporter.install(this)
    // The telemetry writer must be ready before the carry run below writes its blob.
    TelemetryBlobWriter.install(this)
    // Cold-launch carry: move every past incomplete task to today natively, before
    // React Native loads. The run's duration and count are recorded even if it throws.
    val carryStart = System.currentTimeMillis()
    // Stays 0 when there was nothing to carry, or when the carry threw before counting.
    var carriedCount = 0
    try {
      val dbManager = DatabaseManager.getInstance(this)
      val pastTasks = dbManager.selectNotCompletedTasksBeforeToday()
      if (pastTasks.isNotEmpty()) {
        val carried = dbManager.updateDateStringsToToday(pastTasks)
        carriedCount = carried.size
        // A shorter result means some past tasks were not moved. Example: 5 found and 4 updated
        // logs "expected 5 carries, got 4", and the blob records a count of 4.
        if (carried.size != pastTasks.size)
          Log.e("MainApplication", "[cold-launch-carry] FAILED: expected ${pastTasks.size} carries, got ${carried.size}")
      } else {
        Log.d("MainApplication", "[cold-launch-carry] no tasks to carry")
      }
      // Notes carry in the same pass, before JS loads the DB.
      try { dbManager.carryNotes() } catch (e: Exception) { Log.e("MainApplication", "[cold-launch-carry] notes threw", e) }
    } catch (e: Exception) {
      Log.e("MainApplication", "[cold-launch-carry] threw", e)
    }
    // Written outside the try, so a blob is written on every cold launch. duration_ms covers the
    // query, the task update and the notes carry.
    TelemetryBlobWriter.writeBlob("carry.run", JSONObject().apply { put("duration_ms", System.currentTimeMillis() - carryStart); put("count", carriedCount); put("trigger", "cold_native") }.toString())

    CarryMemorySnapshotter.start(this)
    CarryAnrWatchdog.start(this)

    // Register the notification channels so they show in system settings.
    PushDeepLink.ensureChannels(this)

    // Last step, so JS starts against a database that is already carried and channels that are
    // already registered.
    loadReactNative(this)
  }

}
