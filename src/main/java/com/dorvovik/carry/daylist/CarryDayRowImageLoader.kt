/*
 * Loads the pictures of day rows, a chip's thumbnail or an avatar, from their uri: a file path,
 * a file:, content: or android.resource: uri through the content resolver, or an http(s) address.
 * Decoding runs on a small background pool, sampled down near the requested side, and each result
 * reaches its callback on the main thread. Decoded bitmaps stay in a memory cache by uri, which
 * cached reads without loading.
 */
package com.dorvovik.carry.daylist

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.util.LruCache
import java.io.File
import java.io.InputStream
import java.net.URL
import java.util.concurrent.Executors

object CarryDayRowImageLoader {
    private val main = Handler(Looper.getMainLooper())
    private val pool = Executors.newFixedThreadPool(2) { task -> Thread(task, "CarryDayRowImages").apply { isDaemon = true } }

    // Sized in kilobytes: an eighth of what the process may use.
    private val cache = object : LruCache<String, Bitmap>((Runtime.getRuntime().maxMemory() / 1024 / 8).toInt()) {
        override fun sizeOf(key: String, value: Bitmap) = value.byteCount / 1024
    }

    fun cached(uri: String): Bitmap? = cache.get(uri)

    /** Decodes [uri] near [sidePx] on a side; [done] gets the bitmap, or null when it can't be read. */
    fun load(context: Context, uri: String, sidePx: Int, done: (Bitmap?) -> Unit) {
        val app = context.applicationContext
        pool.execute {
            val bitmap = try {
                decode(app, uri, sidePx)
            } catch (e: Exception) {
                null
            }
            if (bitmap != null) cache.put(uri, bitmap)
            main.post { done(bitmap) }
        }
    }

    private fun decode(context: Context, uri: String, sidePx: Int): Bitmap? {
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        open(context, uri)?.use { BitmapFactory.decodeStream(it, null, bounds) }
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return null
        // The largest power of two that keeps the shorter side at or above sidePx.
        var sample = 1
        while (sidePx > 0 && minOf(bounds.outWidth, bounds.outHeight) / (sample * 2) >= sidePx) sample *= 2
        val options = BitmapFactory.Options().apply { inSampleSize = sample }
        return open(context, uri)?.use { BitmapFactory.decodeStream(it, null, options) }
    }

    private fun open(context: Context, uri: String): InputStream? {
        val parsed = Uri.parse(uri)
        return when (parsed.scheme) {
            null -> File(uri).inputStream()
            "http", "https" -> URL(uri).openStream()
            else -> context.contentResolver.openInputStream(parsed)
        }
    }
}
