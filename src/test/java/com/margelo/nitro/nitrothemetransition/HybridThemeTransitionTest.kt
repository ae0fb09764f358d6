/*
 * Runs the theme transition against a real window. The window background is set to OLD, begin
 * covers it, the background changes to NEW underneath, and commit animates the cover away with a
 * given kind and options. Frames move only through advance, so a test can stop halfway and read
 * back pixels drawn by a HardwareRenderer. halfway then plays to the end and checks three things:
 * the promise settled, the decor child count is back to its start, and NEW shows. expect asserts
 * which points show NEW and which still show OLD for that kind.
 */
package com.margelo.nitro.nitrothemetransition

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.HardwareRenderer
import android.graphics.PixelFormat
import android.graphics.RenderNode
import android.graphics.drawable.ColorDrawable
import android.hardware.HardwareBuffer
import android.media.ImageReader
import android.os.Looper
import android.view.ViewGroup
import com.dorvovik.carry.ReactTestHost
import com.facebook.react.bridge.NativeModule
import com.margelo.nitro.NitroModules
import com.margelo.nitro.NitroModulesPackage
import com.margelo.nitro.nitrothemetransition.ThemeTransitionKind.*
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowChoreographer
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class HybridThemeTransitionTest {
  // JS installs Nitro first, which hands it the app's React context.
  private val js = ReactTestHost(NitroModulesPackage()).apply { module<NativeModule>(NitroModules.NAME) }
  private val decor = js.activity.window.decorView as ViewGroup
  /**
   * This is the child count before any begin. Tests check it returns to this number once the cover
   * is gone.
   */
  private val children = decor.childCount
  private val transition = HybridThemeTransition()
  /**
   * Set by each commit's then callback and cleared at the start of halfway.
   */
  private var settled = false

  init {
    // Frames come only as the clock moves, so a transition can be seen halfway.
    ShadowChoreographer.setPaused(true)
  }

  @Test
  fun beginCoversTheWindowAndAFadeCommitTakesItAway() {
    // With ten settle frames the fade starts later. Halfway through, the centre is a blend that is
    // neither colour.
    val half = halfway(options(FADE, settleFrames = 10.0))
    val mid = half.getPixel(160, 235)
    assertTrue(mid != OLD && mid != NEW)
  }

  @Test
  fun kindsAroundTheOriginOpenFromIt() {
    // Halfway through, a reveal from (40, 60) has reached (50, 70) but not (310, 460). From (280,
    // 400) the far point is (10, 10). The inverse kind swaps which side shows NEW.
    val nearTopLeft = listOf(50 to 70)
    val farCorner = listOf(310 to 460)
    for (kind in listOf(CIRCULARREVEAL, RIPPLE, LIQUIDGLASS)) {
      expect(halfway(options(kind, originX = 40.0, originY = 60.0)), kind, newAt = nearTopLeft, oldAt = farCorner)
      expect(halfway(options(kind, originX = 280.0, originY = 400.0)), kind, newAt = listOf(270 to 390), oldAt = listOf(10 to 10))
    }
    expect(halfway(options(CIRCULARREVEALINVERSE, originX = 40.0, originY = 60.0)), CIRCULARREVEALINVERSE, newAt = farCorner, oldAt = nearTopLeft)
  }

  @Test
  fun sweepKindsGoAlongTheirDirection() {
    // Each case pairs points that must show NEW halfway with points that must still show OLD.
    // SLIDE defaults to TOP, so NEW shows low on the screen while OLD stays high.
    val cases = listOf(
      options(SLIDE) to (listOf(160 to 400) to listOf(160 to 100)),
      // Tilted by 90°, RIGHT travels down.
      options(SLIDE, direction = ThemeTransitionDirection.RIGHT, angleDeg = 90.0) to (listOf(160 to 60) to listOf(160 to 400)),
      options(SPLIT, direction = ThemeTransitionDirection.LEFT) to (listOf(160 to 235) to listOf(20 to 235, 300 to 235)),
      options(BARNDOOR) to (listOf(160 to 235) to listOf(160 to 40, 160 to 430)),
      // Four bands of 117.5 px: blinds open each from its start at once, stripes one after another.
      options(BLINDS, direction = ThemeTransitionDirection.BOTTOM) to (listOf(160 to 10, 160 to 362) to listOf(160 to 105, 160 to 460)),
      options(STRIPES, direction = ThemeTransitionDirection.BOTTOM) to (listOf(160 to 105) to listOf(160 to 460)),
      options(BLUR, blurStyle = ThemeTransitionBlurStyle.SWEEP) to (listOf(160 to 420) to listOf(160 to 60)),
    )
    for ((options, expected) in cases) expect(halfway(options), options.kind, newAt = expected.first, oldAt = expected.second)
  }

  @Test
  fun irisOpensInItsShapeOrTheCustomShape() {
    val center = 160 to 235
    // Halfway each shape's nearest edge is 142 px from the centre: a point 175 px up is inside
    // the diamond's top vertex, one 155 px up inside the hexagon's, and neither inside the circle.
    val cases = listOf(
      options(IRIS, shape = ThemeTransitionShape.DIAMOND) to (listOf(center, 160 to 60) to listOf(284 to 359)),
      options(IRIS, shape = ThemeTransitionShape.HEXAGON) to (listOf(center, 160 to 80) to listOf(315 to 235)),
      options(IRIS, shape = ThemeTransitionShape.CIRCLE) to (listOf(center) to listOf(160 to 60, 10 to 10)),
      options(IRIS, shape = ThemeTransitionShape.ROUNDEDRECT) to (listOf(center) to listOf(10 to 10)),
      options(IRIS, customShape = doubleArrayOf(-1.0, -1.0, 1.0, -1.0, 1.0, 1.0, -1.0, 1.0)) to (listOf(center, 290 to 365) to listOf(10 to 10)),
    )
    for ((options, expected) in cases) {
      // options defaults the origin to (0, 0), so each case is moved to the centre (160, 235). The
      // custom square with corners at ±1 has an inradius of 1, so halfway it reaches 142 px each
      // way: (290, 365) is 130 px off on both axes and lies inside it.
      val at = options.copy(originX = 160.0, originY = 235.0)
      expect(halfway(at), IRIS, newAt = expected.first, oldAt = expected.second)
    }
  }

  @Test
  fun theOtherKindsStillShowThePictureHalfwayAndEnd() {
    val dissolve = halfway(options(DISSOLVE))
    // Samples a 4×4 grid in 64 px by 94 px steps. Halfway, both colours must appear among the
    // samples.
    val grid = (1..4).flatMap { x -> (1..4).map { y -> dissolve.getPixel(x * 64, y * 94) } }.toSet()
    assertTrue(OLD in grid && NEW in grid)
    for (kind in listOf(PIXLATED, SHATTER, ZOOM, BLUR)) {
      val half = halfway(options(kind, originX = 160.0, originY = 235.0))
      // These kinds are only checked for some point on a 40 px grid that still differs from NEW
      // halfway.
      assertTrue("$kind", (0 until 320 step 40).any { x -> (0 until 470 step 40).any { y -> half.getPixel(x, y) != NEW } })
    }
  }

  @Test
  fun abortRemovesTheCoverAtOnce() {
    start()
    // The transition is aborted eight frames in. The cover goes and the promise settles without
    // any further frame.
    transition.commit(options(SLIDE)).then { settled = true }
    advance(FRAME * 8)
    transition.abort()
    assertEquals(children, decor.childCount)
    assertTrue(settled)
    assertEquals(NEW, screen().getPixel(160, 100))
  }

  @Test
  fun withoutAnActivityBeginCoversNothing() {
    // With the host destroyed there is no activity. begin returns false, and commit still settles
    // after one frame without adding a view.
    js.host.onHostDestroy(js.activity)
    assertFalse(transition.begin())
    transition.commit(options(FADE)).then { settled = true }
    advance(FRAME)
    assertTrue(settled)
    assertEquals(children, decor.childCount)
  }

  @Test
  fun aParkedSurfaceIsLetGoAfterAQuietSpell() {
    // The 1000×700 surface is obtained and recycled at once, so it sits parked. After 3200 ms of
    // frames its reader's surface is no longer valid.
    val parked = SurfacePool.obtain(1000, 700).also(SurfacePool::recycle)
    // A small surface in between is destroyed at once; the quiet spell still ends for the parked one.
    SurfacePool.recycle(SurfacePool.obtain(100, 100))
    advance(3200)
    assertFalse(parked.reader.surface.isValid)
  }

  /** Begins over the OLD window and switches it to NEW underneath. */
  private fun start() {
    js.activity.window.setBackgroundDrawable(ColorDrawable(OLD))
    // A frame is drawn before begin so the window shows OLD, and NEW is set only under the cover.
    // The centre must still read OLD.
    advance(FRAME)
    assertTrue(transition.begin())
    js.activity.window.setBackgroundDrawable(ColorDrawable(NEW))
    advance(FRAME)
    assertEquals(OLD, screen().getPixel(160, 235))
  }

  /** The screen halfway through a transition from OLD to NEW, which then ends with the cover gone. */
  private fun halfway(options: ThemeTransitionOptions): Bitmap {
    settled = false
    start()
    transition.commit(options).then { settled = true }
    // Nothing moves until the settle frames have passed.
    advance(FRAME * options.settleFrames.toInt())
    assertEquals(OLD, screen().getPixel(160, 235))
    advance(FRAME + DURATION / 2)
    val half = screen()
    // A view drawn into a bitmap, on a software canvas, draws the cover without the GPU's effects.
    decor.draw(Canvas(Bitmap.createBitmap(decor.width, decor.height, Bitmap.Config.ARGB_8888)))
    // A full DURATION more passes the end of the animation.
    advance(DURATION)
    assertTrue("${options.kind}", settled)
    assertEquals(children, decor.childCount)
    assertEquals(NEW, screen().getPixel(160, 235))
    return half
  }

  private fun expect(half: Bitmap, kind: ThemeTransitionKind, newAt: List<Pair<Int, Int>>, oldAt: List<Pair<Int, Int>>) {
    for ((x, y) in newAt) assertEquals("$kind new at $x,$y", NEW, half.getPixel(x, y))
    for ((x, y) in oldAt) assertEquals("$kind old at $x,$y", OLD, half.getPixel(x, y))
  }

  /**
   * Any remainder under FRAME is dropped: 176 ms is eleven frames.
   */
  private fun advance(ms: Int) = repeat(ms / FRAME) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(FRAME.toLong())) }

  /**
   * Passes DURATION as the length in ms and a fixed 4.0 as the argument after blurStyle.
   */
  private fun options(
    kind: ThemeTransitionKind,
    originX: Double = 0.0,
    originY: Double = 0.0,
    direction: ThemeTransitionDirection = ThemeTransitionDirection.TOP,
    angleDeg: Double = 0.0,
    shape: ThemeTransitionShape = ThemeTransitionShape.CIRCLE,
    blurStyle: ThemeTransitionBlurStyle = ThemeTransitionBlurStyle.UNIFORM,
    customShape: DoubleArray = DoubleArray(0),
    settleFrames: Double = 2.0,
  ) = ThemeTransitionOptions(kind, DURATION.toDouble(), originX, originY, settleFrames, direction, angleDeg, shape, blurStyle, 4.0, customShape)

  /** The window as the screen would show it: drawn by a HardwareRenderer and read back. */
  private fun screen(): Bitmap {
    // Records the decor into a RenderNode and renders it with a HardwareRenderer into a one-image
    // RGBA ImageReader. The plane's buffer is then copied into a bitmap.
    val node = RenderNode("screen").apply { setPosition(0, 0, decor.width, decor.height) }
    decor.draw(node.beginRecording())
    node.endRecording()
    val reader = ImageReader.newInstance(decor.width, decor.height, PixelFormat.RGBA_8888, 1,
      HardwareBuffer.USAGE_CPU_READ_OFTEN or HardwareBuffer.USAGE_GPU_COLOR_OUTPUT)
    val renderer = HardwareRenderer().apply { setSurface(reader.surface); setContentRoot(node) }
    // setWaitForPresent makes syncAndDraw block until the frame is presented, so
    // acquireLatestImage has an image to return.
    renderer.createRenderRequest().setWaitForPresent(true).syncAndDraw()
    renderer.destroy()
    return reader.acquireLatestImage().use { image ->
      Bitmap.createBitmap(decor.width, decor.height, Bitmap.Config.ARGB_8888).apply { copyPixelsFromBuffer(image.planes[0].buffer) }
    }.also { reader.close() }
  }

  private companion object {
    const val OLD = 0xff3366cc.toInt()
    const val NEW = 0xffeecc22.toInt()
    const val FRAME = 16
    const val DURATION = 320
  }
}
