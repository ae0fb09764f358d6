/*
 * Loads note attachment images from local files at roughly the size they are drawn, applies EXIF
 * orientation, and keeps the results in shared in-memory caches. Callers ask bitmapFor first. On a
 * miss they call request, which merges requests for the same URI, decodes on the pool and delivers
 * on the main thread. Delivery updates the cache, the failure set and the waiting list before any
 * callback runs. sizeOf answers layout questions from a header read alone and caches the answer,
 * including misses.
 */
package com.dorvovik.carry.notes

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.media.ExifInterface
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.util.LruCache
import java.io.File
import java.util.concurrent.Executors

/**
 * The note editor's image pipeline: one process-wide `LruCache` bound on bytes, fed by a
 * two-thread pool that keeps every decode off the UI thread.
 *
 * Known sizes are kept apart from decoded bytes, and so are failures: an image that would not
 * decode fails once and is not retried until [forget].
 */
internal object CarryNoteImages {
  // Bound on bytes, not entries.
  private const val CACHE_BYTES = 64 * 1024 * 1024

  /**
   * Entries are weighed by byteCount, so the 64 MiB bound applies to pixel memory. For example, a
   * 1000x750 ARGB_8888 bitmap weighs 3,000,000 bytes.
   */
  private val cache: LruCache<String, Bitmap> =
      object : LruCache<String, Bitmap>(CACHE_BYTES) {
        override fun sizeOf(key: String, value: Bitmap): Int = value.byteCount
      }

  // Keyed by the same URI as `cache`.
  private val sizes = LruCache<String, IntArray>(256)
  /**
   * Holds URIs whose decode produced no bitmap; request skips them until forget clears the set.
   */
  private val failed = HashSet<String>()
  /**
   * Holds the callbacks for each URI while its decode is in flight. A key being present marks the
   * decode as started, and deliver removes the key.
   */
  private val waiting = HashMap<String, MutableList<() -> Unit>>()

  /** `true` makes `request` decode on the caller and run its callbacks there. */
  @Volatile var decodeHere: Boolean = false

  // IO pool for off-thread decodes
  private val pool = Executors.newFixedThreadPool(2) { task ->
    Thread(task, "carry.notes.images").apply { priority = Thread.NORM_PRIORITY - 1 }
  }
  private val main by lazy { Handler(Looper.getMainLooper()) }

  /**
   * A local path for an attachment URI (`file://…` or bare path), or `null` when the URI is not
   * a local file this pipeline decodes.
   */
  fun pathOf(uri: String?): String? {
    if (uri.isNullOrEmpty()) return null
    return when {
      uri.startsWith("file://") -> Uri.parse(uri).path
      uri.startsWith("/") -> uri
      else -> null
    }?.takeIf { it.isNotEmpty() }
  }

  /**
   * The displayed extent of an attachment: pixel dimensions read from the file's header (no pixel
   * decode) with EXIF orientation applied. `null` when the file cannot be read.
   *
   * Results are cached, including misses.
   */
  fun sizeOf(uri: String?): IntArray? {
    val path = pathOf(uri) ?: return null
    // A cached [0, 0] is a remembered miss and returns null without touching the file. It is
    // stored this way because LruCache cannot hold null values. The non-null assertion holds
    // because pathOf has already rejected null.
    sizes.get(uri!!)?.let { return if (it[0] > 0 && it[1] > 0) it else null }
    val size = try {
      readSize(path)
    } catch (error: Exception) {
      null
    }
    sizes.put(uri, size ?: intArrayOf(0, 0))
    return size
  }

  /** A cached decode large enough for this tile, or `null`. */
  fun bitmapFor(uri: String?, width: Int, height: Int): Bitmap? {
    if (uri == null) return null
    val cached = cache.get(uri) ?: return null
    return if (covers(cached, uri, width, height)) cached else null
  }

  /**
   * Decode [uri] at drawn-size resolution, then run [landed] on the main thread. Does nothing for
   * a URI that is not a local file, already has a large enough decode, or already failed; a
   * request for a URI that is still decoding waits for that decode. [width]/[height] are the
   * tile's content box in pixels.
   */
  fun request(uri: String?, width: Int, height: Int, landed: () -> Unit) {
    val path = pathOf(uri) ?: return
    // If a decode is already large enough, or the URI failed before, the call ends without ever
    // running landed.
    if (bitmapFor(uri!!, width, height) != null || uri in failed) return
    val pending = waiting[uri]
    // A later request made during a decode only adds its callback. It starts no second decode,
    // even if it asks for a larger size.
    if (pending != null) {
      pending.add(landed)
      return
    }
    waiting[uri] = mutableListOf(landed)
    // With a 0 side, the sampling loop's comparison would always hold, so both sides are clamped
    // to at least 1.
    val decodeWidth = maxOf(1, width)
    val decodeHeight = maxOf(1, height)
    val work = Runnable {
      val bitmap = try {
        decode(path, decodeWidth, decodeHeight)
      } catch (error: Exception) {
        null
      } catch (error: OutOfMemoryError) {
        // A header sized past the heap decodes to an error, not an exception.
        null
      }
      val deliver = Runnable {
        // The waiters are removed before the failure check, so a failed decode drops its callbacks
        // without running them.
        val registered = waiting.remove(uri)?.toList() ?: emptyList()
        if (bitmap == null) {
          failed.add(uri)
          return@Runnable
        }
        // Keep the bigger one: a smaller decode landing second must not replace a larger one.
        val previous = cache.get(uri)
        // For example, a 500x400 decode is kept when a 250x200 one lands later, and it is replaced
        // when a 1000x800 one lands.
        if (previous == null || previous.width < bitmap.width || previous.height < bitmap.height) {
          cache.put(uri, bitmap)
        }
        registered.forEach { it() }
      }
      // When decodeHere is false, every update to the cache, the failure set and the waiting list
      // happens on the main thread through this post.
      if (decodeHere) deliver.run() else main.post(deliver)
    }
    if (decodeHere) work.run() else pool.execute(work)
  }

  /** Drop every cached decode, known size, remembered failure and pending request. */
  fun forget() {
    // A decode still running on the pool will post its delivery afterwards and put its bitmap into
    // the cache.
    cache.evictAll()
    sizes.evictAll()
    failed.clear()
    waiting.clear()
  }

  /** Does a cached [bitmap] already hold enough pixels for this tile? The wanted size is capped
   * at the image's own size when that is known. */
  private fun covers(bitmap: Bitmap, uri: String, contentWidth: Int, contentHeight: Int): Boolean {
    val size = sizeOf(uri)
    val wantedWidth = if (size != null) minOf(contentWidth, size[0]) else contentWidth
    val wantedHeight = if (size != null) minOf(contentHeight, size[1]) else contentHeight
    // A bitmap one pixel short on each side still counts as covering. For example, a 400x300 tile
    // over a 200x150 image wants 200x150, and a 199x149 bitmap covers it.
    return bitmap.width >= wantedWidth - 1 && bitmap.height >= wantedHeight - 1
  }

  private fun orientationOf(path: String): Int {
    return try {
      ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)
    } catch (error: Exception) {
      ExifInterface.ORIENTATION_NORMAL
    }
  }

  /** Whether [orientation] turns the image 90 or 270 degrees, so its width and height swap on
   * screen. */
  private fun turns(orientation: Int): Boolean = when (orientation) {
    // Transpose and transverse also include a quarter turn, so they swap the sides too.
    ExifInterface.ORIENTATION_ROTATE_90,
    ExifInterface.ORIENTATION_ROTATE_270,
    ExifInterface.ORIENTATION_TRANSPOSE,
    ExifInterface.ORIENTATION_TRANSVERSE -> true
    else -> false
  }

  /** [IntArray] of `[width, height]` as displayed: bounds-only decode (no pixels) plus the EXIF
   * orientation header. */
  private fun readSize(path: String): IntArray? {
    if (!File(path).isFile) return null
    val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
    BitmapFactory.decodeFile(path, bounds)
    // A failed bounds decode leaves outWidth or outHeight non-positive, and that is how an
    // unreadable file is detected.
    if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return null
    val sideways = turns(orientationOf(path))
    return intArrayOf(
        if (sideways) bounds.outHeight else bounds.outWidth,
        if (sideways) bounds.outWidth else bounds.outHeight,
    )
  }

  /**
   * Decode [path] to roughly [contentWidth]x[contentHeight] with EXIF orientation applied. A
   * bounds pass reads the raw sides first; power-of-two sampling is chosen against the displayed
   * dimensions, so a photo stored sideways is halved against its displayed height.
   */
  private fun decode(path: String, contentWidth: Int, contentHeight: Int): Bitmap? {
    val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
    BitmapFactory.decodeFile(path, bounds)
    if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return null
    val orientation = orientationOf(path)
    val sideways = turns(orientation)
    val displayedWidth = if (sideways) bounds.outHeight else bounds.outWidth
    val displayedHeight = if (sideways) bounds.outWidth else bounds.outHeight
    var sample = 1
    // Example: a 4000x3000 displayed image going into a 500x400 tile. Samples 2 and 4 still leave
    // at least 1000x750, which covers the tile. Sample 8 would give only 375 rows, so sample stays
    // at 4.
    while (displayedWidth / (sample * 2) >= contentWidth && displayedHeight / (sample * 2) >= contentHeight) {
      sample *= 2
    }
    val sampled = BitmapFactory.decodeFile(
        path,
        BitmapFactory.Options().apply { inSampleSize = sample },
    ) ?: return null
    // Scale down until the tile is just covered; never upscale.
    val scale = minOf(
        1f,
        maxOf(
            contentWidth.toFloat() / if (sideways) sampled.height else sampled.width,
            contentHeight.toFloat() / if (sideways) sampled.width else sampled.height,
        ),
    )
    // Continuing the example, a 1000x750 sample gets scale max(0.5, 0.533) = 0.533, which is about
    // 533x400, so both sides of the tile are covered. For a sideways image, the sample's height
    // stands for the displayed width.
    val transform = Matrix()
    when (orientation) {
      ExifInterface.ORIENTATION_ROTATE_90 -> transform.postRotate(90f)
      ExifInterface.ORIENTATION_ROTATE_180 -> transform.postRotate(180f)
      ExifInterface.ORIENTATION_ROTATE_270 -> transform.postRotate(270f)
      ExifInterface.ORIENTATION_FLIP_HORIZONTAL -> transform.postScale(-1f, 1f)
      ExifInterface.ORIENTATION_FLIP_VERTICAL -> transform.postScale(1f, -1f)
      ExifInterface.ORIENTATION_TRANSPOSE -> {
        // Post-operations apply in call order, so transpose is a 90-degree turn followed by a
        // horizontal mirror.
        transform.postRotate(90f)
        transform.postScale(-1f, 1f)
      }
      ExifInterface.ORIENTATION_TRANSVERSE -> {
        transform.postRotate(270f)
        transform.postScale(-1f, 1f)
      }
    }
    // Orientation first, scale second: the scale was computed in displayed space.
    if (scale < 1f) transform.postScale(scale, scale)
    if (transform.isIdentity) return sampled
    val oriented = Bitmap.createBitmap(sampled, 0, 0, sampled.width, sampled.height, transform, true)
    // createBitmap can return its source bitmap, so the sample is recycled only when the result is
    // a different bitmap.
    if (oriented != sampled) sampled.recycle()
    return oriented
  }
}
