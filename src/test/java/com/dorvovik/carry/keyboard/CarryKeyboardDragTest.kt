/*
 * The keyboard drag as JS drives it: mounted through CarryKeyboardDragPackage, its begin, moveTo
 * and release commands moving the keyboard's inset. Robolectric has no system server or IME, so
 * keyboardUp hands the window what they would: a shown IME source and its control with a leash.
 */
package com.dorvovik.carry.keyboard

import android.graphics.Insets
import android.graphics.Point
import android.os.Build
import android.view.InsetsSource
import android.view.InsetsSourceControl
import android.view.InsetsState
import android.view.SurfaceControl
import android.view.View
import android.view.WindowInsets
import android.view.WindowInsetsAnimation
import android.widget.EditText
import androidx.test.platform.app.InstrumentationRegistry
import com.dorvovik.carry.ReactTestHost
import com.reactnativekeyboardcontroller.interactive.InteractiveKeyboardProvider
import java.time.Duration
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowLooper
import org.robolectric.util.ReflectionHelpers

/**
 * Each test drives the drag the same way: it mounts the view, puts a keyboard up by hand, issues
 * begin, moveTo and release commands, and then advances the clock in 16 ms frames.
 */
@RunWith(RobolectricTestRunner::class)
class CarryKeyboardDragTest {
  /**
   * Kotlin runs init blocks and property initializers in declaration order, so this block runs
   * before the host field below is built.
   */
  init {
    // A phone's window is in touch mode once a finger has been on it.
    InstrumentationRegistry.getInstrumentation().setInTouchMode(true)
  }

  /**
   * js and input are built before the second init block runs, and that block relies on both of
   * them.
   */
  private val js = ReactTestHost(CarryKeyboardDragPackage())
  private val input = EditText(js.activity)

  /** The keyboard's bottom inset at each animation frame the window dispatches. */
  private val inset = mutableListOf<Int>()

  init {
    // With frames 16 ms apart, frames(32) runs two frames and frames(400) runs 25.
    ShadowChoreographer.setFrameDelay(Duration.ofMillis(16))
    // The EditText sits inside the React root view, so it is in the window the keyboard serves and
    // can hold focus during the tests.
    js.activity.reactActivityDelegate.reactRootView!!.addView(input)
  }

  /**
   * The fallMs prop is 280, which is shorter than the 400 ms the dismissing tests wait. The
   * callback goes on the drag's root view so that it sees every IME animation the window runs.
   */
  private fun mount(): View = js.mount("CarryKeyboardDrag", mapOf("fallMs" to 280)).also { drag ->
    drag.rootView.setWindowInsetsAnimationCallback(object : WindowInsetsAnimation.Callback(DISPATCH_MODE_CONTINUE_ON_SUBTREE) {
      // It records the bottom IME inset at each progress step and passes the insets on unchanged.
      // A pull of 100 px on a 300 px keyboard reads as 200.
      override fun onProgress(insets: WindowInsets, running: MutableList<WindowInsetsAnimation>) =
        insets.also { inset += it.getInsets(WindowInsets.Type.ime()).bottom }
    })
  }

  /** A 300 px keyboard on screen, controllable by the window, as the system would hand it over. */
  private fun keyboardUp(view: View) {
    // This reaches the window's insets controller, because the fake keyboard has to be fed to it
    // directly.
    val controller = view.viewRootImpl.insetsController
    // The keyboard is built on a copy of the controller's current state, and onStateChanged then
    // takes that copy in.
    val state = InsetsState(controller.state, true)
    // The keyboard fills the bottom 300 px of the display frame. On a display whose bottom is 800,
    // that is rows 500 to 800.
    val bottom = state.displayFrame.bottom
    state.getOrCreateSource(InsetsSource.ID_IME, WindowInsets.Type.ime())
      .setFrame(0, bottom - 300, state.displayFrame.right, bottom).setVisible(true)
    // The state first reports a visible IME source. The next line makes the window request the IME
    // as shown.
    controller.onStateChanged(state)
    controller.setRequestedVisibleTypes(WindowInsets.Type.ime(), WindowInsets.Type.ime())
    // The leash is the surface that the control hands the window.
    val leash = SurfaceControl.Builder().setName("ime").build()
    // The control is marked visible from the start. Its surface sits at the keyboard's top edge
    // and its hint is a 300 px bottom inset, so a drag has somewhere to move it from.
    controller.onControlsChanged(arrayOf(InsetsSourceControl(InsetsSource.ID_IME, WindowInsets.Type.ime(), leash, true, Point(0, bottom - 300), Insets.of(0, 0, 0, 300))))
    // Focus goes to the input, and idling lets the work posted by these calls run before the test
    // issues commands.
    input.requestFocus()
    js.idle()
  }

  /**
   * This advances the main looper's clock by ms and runs whatever falls due, which includes
   * choreographer frames.
   */
  private fun frames(ms: Long) = ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS)

  @Test
  fun aPullLetGoWithCommitDropsTheKeyboardAndFocus() {
    val drag = mount()
    keyboardUp(drag)
    // The begin command turns on the provider's interactive mode, and it stays on until the
    // release below.
    js.command(drag, "begin")
    assertTrue(InteractiveKeyboardProvider.interactive)
    // After a pull of 100 and two frames, the inset reads 300 - 100 = 200.
    js.command(drag, "moveTo", 100.0)
    frames(32)
    assertEquals(200, inset.last())

    // Releasing with commit true and a velocity of 0 takes focus from the input at once, before
    // any frame runs.
    js.command(drag, "release", true, 0.0)
    assertFalse(input.isFocused)
    frames(400)
    // The values before and during the pull (300, then 200) are dropped. What remains is the fall,
    // which must never rise.
    val fall = inset.dropWhile { it == 300 || it == 200 }
    assertEquals(fall.sortedDescending(), fall)
    assertEquals(0, inset.last())
    // Once the fall ends, interactive mode is off and no dismiss handler is left registered.
    assertFalse(InteractiveKeyboardProvider.interactive)
    assertNull(InteractiveKeyboardProvider.dismissHandler)
  }

  @Test
  fun aPullLetGoWithoutCommitSpringsBackUp() {
    val drag = mount()
    keyboardUp(drag)
    js.command(drag, "begin")
    // A pull of 120 leaves the inset at 180 before the release.
    js.command(drag, "moveTo", 120.0)
    frames(32)
    // With commit false the keyboard springs back instead. The 1500 ms wait gives the spring time
    // to settle at the full 300.
    js.command(drag, "release", false, 0.0)
    frames(1500)
    assertEquals(300, inset.last())
    assertTrue(input.isFocused)
    assertNull(InteractiveKeyboardProvider.dismissHandler)
  }

  @Test
  fun aDismissDuringADragIsTakenOverAndCanKeepFocus() {
    val drag = mount()
    keyboardUp(drag)
    js.command(drag, "begin")
    js.command(drag, "moveTo", 50.0)
    frames(32)
    // A dismiss that arrives mid-drag still takes the keyboard to 0. With keepFocus true, the
    // input stays focused.
    InteractiveKeyboardProvider.dismiss(drag, keepFocus = true)
    frames(400)
    assertEquals(0, inset.last())
    assertTrue(input.isFocused)
  }

  @Test
  fun nothingMovesWithoutAKeyboardOrBelowApi30() {
    val drag = mount()
    // No keyboardUp was called here, so begin finds no keyboard and interactive mode never turns
    // on.
    js.command(drag, "begin")
    assertFalse(InteractiveKeyboardProvider.interactive)

    // SDK_INT is faked as 29 only while the second view mounts. The finally block restores it even
    // if mount throws, so keyboardUp and the commands run under the real SDK.
    val sdk = Build.VERSION.SDK_INT
    ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 29)
    val old = try { mount() } finally { ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", sdk) }
    keyboardUp(old)
    js.command(old, "begin")
    js.command(old, "moveTo", 100.0)
    frames(32)
    assertFalse(InteractiveKeyboardProvider.interactive)
    // The empty list shows that neither view ran an IME animation frame.
    assertTrue(inset.isEmpty())
  }
}
