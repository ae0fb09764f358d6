/*
 * Plays a cold start by hand. It builds the database a past run left behind, clears singletons,
 * then attaches MainApplication to the device's base context and calls onCreate. It then checks
 * that onCreate carried the past task to today and wrote one telemetry blob for that run. Once an
 * activity is up, the React host must serve the utils module and Fabric must build a CarryToast
 * view from the app's own packages.
 */
package com.dorvovik.carry

import android.content.Context
import com.dorvovik.carry.CarryMainDb.day
import com.dorvovik.carry.toast.CarryToastView
import com.facebook.react.bridge.JavaOnlyMap
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.defaults.DefaultReactHost
import com.facebook.react.fabric.FabricUIManager
import com.facebook.react.uimanager.ThemedReactContext
import java.io.File
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter

@RunWith(RobolectricTestRunner::class)
class MainApplicationTest {

  @Test
  fun theAppBootsCarryingPastWorkAndMountsAComponentThroughItsOwnPackages() {
    ShadowChoreographer.setPaused(true)
    val device = RuntimeEnvironment.getApplication()
    // What the last run left, in place before the app's process starts.
    CarryMainDb.build(device, "tasks" to mapOf("id" to "t1", "dateString" to day(-1), "completed" to 0))
    // Both statics are cleared after the build, so the app under test sets up its own blob writer
    // and React host rather than reusing ones from an earlier test.
    TelemetryBlobWriter::class.java.getDeclaredField("blobsDir").apply { isAccessible = true }.set(null, null)
    DefaultReactHost::class.java.getDeclaredField("sReactHost").apply { isAccessible = true }.set(null, null)

    // Android starts the app: MainApplication on the device's context, then its onCreate.
    val app = MainApplication()
    // attach is not public, so it is called by reflection; it is the step the framework takes
    // before onCreate, giving the app the device's files and database paths.
    ReflectionHelpers.callInstanceMethod<Any>(app, "attach", ClassParameter.from(Context::class.java, device.baseContext))
    app.onCreate()

    assertEquals(listOf(listOf(day(0))), CarryMainDb.query(app, "SELECT dateString FROM tasks"))
    // single asserts that the start wrote exactly one blob; its trigger names a cold native start
    // and its count matches the one past task.
    val blob = JSONObject(File(app.filesDir, "telemetry-blobs").listFiles()!!.single().readText()).getJSONObject("payload")
    assertEquals("cold_native", blob.getString("trigger"))
    assertEquals(1, blob.getInt("count"))

    val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    val context = app.reactHost.currentReactContext as ReactApplicationContext
    assertTrue(app.reactHost.getNativeModule("NativeCarryUtils") is NativeUtilsModule)
    // Surface id 1 and empty props are enough for createView to pick the view manager by its name.
    val view = (context.fabricUIManager as FabricUIManager).createView("CarryToast", ThemedReactContext(context, activity, 1), JavaOnlyMap())
    assertTrue(view is CarryToastView)
  }
}
