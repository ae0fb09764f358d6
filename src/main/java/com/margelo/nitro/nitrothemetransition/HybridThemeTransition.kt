/*
 * The ThemeTransition hybrid object that JS creates through Nitro. begin draws the current
 * activity's window through a SurfacePool lease into a hardware bitmap and lays it over the window
 * as a Cover, so the app can switch its theme underneath. commit waits settleFrames frames, then
 * takes the cover away over durationMs in the way its kind names and settles its promise; abort
 * removes the cover at once (a pending commit's promise settles then too). Calls from another
 * thread run on the main thread and wait for it.
 */
package com.margelo.nitro.nitrothemetransition

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapShader
import android.graphics.Canvas
import android.graphics.ColorSpace
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RenderEffect
import android.graphics.RenderNode
import android.graphics.RuntimeShader
import android.graphics.Shader
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.view.Choreographer
import android.view.View
import android.view.ViewGroup
import androidx.annotation.Keep
import androidx.core.animation.doOnEnd
import com.facebook.proguard.annotations.DoNotStrip
import com.margelo.nitro.NitroModules
import com.margelo.nitro.core.Promise
import java.util.concurrent.ExecutionException
import java.util.concurrent.FutureTask
import kotlin.math.ceil
import kotlin.math.hypot
import kotlin.math.max
import kotlin.random.Random

@DoNotStrip
@Keep
class HybridThemeTransition : HybridThemeTransitionSpec() {
  private val main = Handler(Looper.getMainLooper())
  private var cover: Cover? = null

  @DoNotStrip
  @Keep
  override fun begin(): Boolean = onMain {
    remove()
    val decor = NitroModules.applicationContext?.currentActivity?.window?.peekDecorView() as? ViewGroup
    // HardwareRenderer and RenderNode, which the capture draws with, came in API 29.
    if (decor == null || decor.width == 0 || decor.height == 0 || Build.VERSION.SDK_INT < 29) {
      return@onMain false
    }
    val lease = SurfacePool.obtain(decor.width, decor.height)
    val picture = try {
      capture(decor, lease)
    } catch (e: RuntimeException) {
      lease.faulted = true
      null
    }
    if (picture == null) {
      SurfacePool.recycle(lease)
      return@onMain false
    }
    cover = Cover(decor.context, picture, lease).also { decor.addView(it, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT) }
    true
  }

  @DoNotStrip
  @Keep
  override fun abort() = onMain { remove() }

  @DoNotStrip
  @Keep
  override fun commit(options: ThemeTransitionOptions): Promise<Unit> {
    val promise = Promise<Unit>()
    main.post {
      val cover = cover
      if (cover == null) {
        promise.resolve(Unit)
        return@post
      }
      cover.promise = promise
      // The frames let the new theme reach the screen under the cover before it moves.
      afterFrames(options.settleFrames.toInt()) {
        if (this.cover !== cover) return@afterFrames
        cover.options = options
        cover.animator = ValueAnimator.ofFloat(0f, 1f).apply {
          duration = options.durationMs.toLong()
          addUpdateListener { cover.progress = it.animatedValue as Float }
          doOnEnd { if (this@HybridThemeTransition.cover === cover) remove() }
          start()
        }
      }
    }
    return promise
  }

  /** Draws the window into the lease's reader and wraps the image it holds as a bitmap. */
  private fun capture(decor: View, lease: SurfacePool.Lease): Bitmap? {
    val node = RenderNode("ThemeTransition")
    node.setPosition(0, 0, lease.width, lease.height)
    decor.draw(node.beginRecording())
    node.endRecording()
    lease.renderer.setContentRoot(node)
    lease.renderer.createRenderRequest().setWaitForPresent(true).syncAndDraw()
    val image = lease.reader.acquireLatestImage() ?: return null
    lease.image = image
    image.hardwareBuffer?.use { return Bitmap.wrapHardwareBuffer(it, ColorSpace.get(ColorSpace.Named.SRGB)) }
    // An image without a GPU buffer hands its pixels over through its plane.
    val plane = image.planes[0]
    return Bitmap.createBitmap(plane.rowStride / plane.pixelStride, lease.height, Bitmap.Config.ARGB_8888).apply { copyPixelsFromBuffer(plane.buffer) }
  }

  private fun remove() {
    val cover = cover ?: return
    this.cover = null
    cover.animator?.cancel()
    (cover.parent as? ViewGroup)?.removeView(cover)
    cover.picture.recycle()
    SurfacePool.recycle(cover.lease)
    cover.promise?.resolve(Unit)
  }

  private fun afterFrames(frames: Int, then: () -> Unit) {
    if (frames <= 0) then() else Choreographer.getInstance().postFrameCallback { afterFrames(frames - 1, then) }
  }

  private fun <T> onMain(block: () -> T): T {
    if (Looper.myLooper() == Looper.getMainLooper()) return block()
    val task = FutureTask(block)
    main.post(task)
    try {
      return task.get()
    } catch (e: ExecutionException) {
      throw e.cause ?: e
    }
  }

  /** The captured window over the screen; progress runs from 0 (whole) to 1 (gone). */
  private class Cover(context: Context, val picture: Bitmap, val lease: SurfacePool.Lease) : View(context) {
    var options: ThemeTransitionOptions? = null
    var promise: Promise<Unit>? = null
    var animator: ValueAnimator? = null
    var progress = 0f
      set(value) {
        field = value
        invalidate()
      }

    private val density = context.resources.displayMetrics.density
    private val paint = Paint(Paint.FILTER_BITMAP_FLAG)
    private val path = Path()
    private val blurred = RenderNode("ThemeTransitionBlur")
    /** One threshold a dissolve cell, drawn once a cover so each cell goes at its own time. */
    private val cells by lazy { Random(DISSOLVE_SEED).let { r -> FloatArray(cellCount(width) * cellCount(height)) { r.nextFloat() } } }
    private val pixels by lazy {
      RuntimeShader(PIXELATE).apply { setInputShader("picture", BitmapShader(picture, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP)) }
    }

    override fun onDraw(canvas: Canvas) {
      val o = options ?: return canvas.drawBitmap(picture, 0f, 0f, null)
      val p = progress
      val w = width.toFloat()
      val h = height.toFloat()
      val ox = (o.originX * density).toFloat()
      val oy = (o.originY * density).toFloat()
      val n = SweepGeometry.normal(o.direction, o.angleDeg)
      val (from, to) = SweepGeometry.projection(w, h, n[0], n[1])
      val span = to - from
      val mid = (from + to) / 2
      val reach = SweepGeometry.reach(w, h)
      // The farthest corner from the origin: a circle of this radius covers the screen.
      val radius = maxOf(hypot(ox, oy), hypot(w - ox, oy), hypot(ox, h - oy), hypot(w - ox, h - oy))
      val bands = o.bands.toInt().coerceAtLeast(1)
      var blur = 0f
      paint.alpha = 255
      paint.shader = null
      path.reset()
      path.fillType = Path.FillType.WINDING
      when (o.kind) {
        ThemeTransitionKind.FADE -> paint.alpha = fade(p)
        ThemeTransitionKind.CIRCULARREVEAL -> clipOut(canvas) { path.addCircle(ox, oy, p * radius, Path.Direction.CW) }
        ThemeTransitionKind.CIRCULARREVEALINVERSE -> {
          path.addCircle(ox, oy, (1 - p) * radius, Path.Direction.CW)
          canvas.clipPath(path)
        }
        ThemeTransitionKind.SLIDE -> canvas.translate(n[0] * p * span, n[1] * p * span)
        ThemeTransitionKind.SPLIT -> {
          // Each half of the picture moves off its own side of the middle line.
          for (side in floatArrayOf(1f, -1f)) {
            canvas.save()
            canvas.translate(side * n[0] * p * span / 2, side * n[1] * p * span / 2)
            path.reset()
            SweepGeometry.addHalfPlane(path, side * n[0], side * n[1], side * mid, reach)
            canvas.clipPath(path)
            canvas.drawBitmap(picture, 0f, 0f, paint)
            canvas.restore()
          }
          return
        }
        ThemeTransitionKind.BARNDOOR -> clipOut(canvas) { SweepGeometry.addSlab(path, n[0], n[1], mid - p * span / 2, mid + p * span / 2, reach) }
        ThemeTransitionKind.BLINDS, ThemeTransitionKind.STRIPES -> clipOut(canvas) {
          // Blinds open every band at once; stripes open them one after another along the way.
          val band = span / bands
          for (i in 0 until bands) {
            val open = if (o.kind == ThemeTransitionKind.BLINDS) p else stagger(p, i, bands)
            SweepGeometry.addSlab(path, n[0], n[1], from + i * band, from + (i + open) * band, reach)
          }
        }
        ThemeTransitionKind.BLUR -> {
          blur = p * MAX_BLUR_DP * density
          if (o.blurStyle == ThemeTransitionBlurStyle.SWEEP) {
            SweepGeometry.addHalfPlane(path, n[0], n[1], from + p * span, reach)
            canvas.clipPath(path)
          } else {
            paint.alpha = fade(p)
          }
        }
        ThemeTransitionKind.PIXLATED -> {
          // Blocks grow while the picture fades out over the second half.
          paint.alpha = fade(2 * p - 1)
          // A software canvas (a view drawn into a bitmap) takes no RuntimeShader, nor a RenderNode
          // below: it gets the plain picture.
          if (Build.VERSION.SDK_INT >= 33 && canvas.isHardwareAccelerated) paint.shader = pixels.apply { setFloatUniform("block", 1 + p * MAX_BLOCK_DP * density) }
        }
        ThemeTransitionKind.DISSOLVE -> clipOut(canvas) {
          val cell = CELL_DP * density
          val columns = cellCount(width)
          cells.forEachIndexed { i, threshold ->
            if (threshold < p) path.addRect((i % columns) * cell, (i / columns) * cell, (i % columns + 1) * cell, (i / columns + 1) * cell, Path.Direction.CW)
          }
        }
        ThemeTransitionKind.RIPPLE -> clipOut(canvas) {
          // Rings open one after another outward from the origin; even-odd leaves each ring's
          // open part between its two circles.
          path.fillType = Path.FillType.EVEN_ODD
          val ring = radius / bands
          for (i in 0 until bands) {
            path.addCircle(ox, oy, i * ring, Path.Direction.CW)
            path.addCircle(ox, oy, (i + stagger(p, i, bands)) * ring, Path.Direction.CW)
          }
        }
        ThemeTransitionKind.SHATTER -> {
          shatter(canvas, p, ox, oy, radius)
          return
        }
        ThemeTransitionKind.IRIS -> clipOut(canvas) {
          val shape = if (o.customShape.isNotEmpty()) FloatArray(o.customShape.size) { o.customShape[it].toFloat() } else IrisShape.polygon(o.shape)
          // Grown until its nearest edge reaches the farthest corner, the shape covers the screen.
          val scale = p * radius / IrisShape.inradius(shape)
          for (i in 0 until shape.size / 2) {
            val x = ox + shape[2 * i] * scale
            val y = oy + shape[2 * i + 1] * scale
            if (i == 0) path.moveTo(x, y) else path.lineTo(x, y)
          }
          path.close()
        }
        ThemeTransitionKind.ZOOM -> {
          val scale = 1 + p * (ZOOM_SCALE - 1)
          canvas.scale(scale, scale, ox, oy)
          paint.alpha = fade(p)
        }
        ThemeTransitionKind.LIQUIDGLASS -> {
          // A circle opens from the origin while the rest of the picture frosts over.
          clipOut(canvas) { path.addCircle(ox, oy, p * radius, Path.Direction.CW) }
          blur = p * MAX_BLUR_DP * density
        }
      }
      drawPicture(canvas, blur)
    }

    private inline fun clipOut(canvas: Canvas, build: () -> Unit) {
      build()
      canvas.clipOutPath(path)
    }

    private fun drawPicture(canvas: Canvas, blur: Float) {
      if (paint.shader != null) {
        canvas.drawRect(0f, 0f, width.toFloat(), height.toFloat(), paint)
      } else if (blur <= 0f || Build.VERSION.SDK_INT < 31 || !canvas.isHardwareAccelerated) {
        canvas.drawBitmap(picture, 0f, 0f, paint)
      } else {
        blurred.setPosition(0, 0, width, height)
        blurred.setRenderEffect(RenderEffect.createBlurEffect(blur, blur, Shader.TileMode.CLAMP))
        blurred.alpha = paint.alpha / 255f
        blurred.beginRecording().drawBitmap(picture, 0f, 0f, null)
        blurred.endRecording()
        canvas.drawRenderNode(blurred)
      }
    }

    /** The picture cut into triangles, each flying away from the origin as it turns and fades. */
    private fun shatter(canvas: Canvas, p: Float, ox: Float, oy: Float, radius: Float) {
      val size = width.toFloat() / SHARDS
      paint.alpha = fade(p)
      for (row in 0 until ceil(height / size).toInt()) {
        for (column in 0 until SHARDS) {
          val x = column * size
          val y = row * size
          for (half in 0..1) {
            path.reset()
            if (half == 0) path.moveTo(x, y) else path.moveTo(x + size, y + size)
            path.lineTo(x + size, y)
            path.lineTo(x, y + size)
            path.close()
            val cx = x + size * (1 + half) / 3
            val cy = y + size * (1 + half) / 3
            val away = max(hypot(cx - ox, cy - oy), 1f)
            canvas.save()
            canvas.translate((cx - ox) / away * p * radius, (cy - oy) / away * p * radius)
            canvas.rotate((if ((row + column + half) % 2 == 0) 1 else -1) * p * SHARD_TURN, cx, cy)
            canvas.clipPath(path)
            canvas.drawBitmap(picture, 0f, 0f, paint)
            canvas.restore()
          }
        }
      }
    }

    private fun cellCount(px: Int) = ceil(px / (CELL_DP * density)).toInt()

    private fun fade(p: Float) = ((1 - p.coerceIn(0f, 1f)) * 255).toInt()

    /** Band i of n opens over half the time, each starting a little after the one before. */
    private fun stagger(p: Float, i: Int, n: Int) = (p * 2 - i.toFloat() / n).coerceIn(0f, 1f)
  }

  private companion object {
    const val MAX_BLUR_DP = 24f
    const val MAX_BLOCK_DP = 32f
    const val CELL_DP = 16f
    const val SHARDS = 6
    const val SHARD_TURN = 90f
    const val ZOOM_SCALE = 1.3f
    // Fixed, so a dissolve goes the same way each time.
    const val DISSOLVE_SEED = 7

    const val PIXELATE = """
      uniform shader picture;
      uniform float block;
      half4 main(float2 at) { return picture.eval((floor(at / block) + 0.5) * block); }
    """
  }
}
