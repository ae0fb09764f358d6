/*
 * Makes a poster image and basic metadata for a local video file. make reads the size, rotation
 * and duration, grabs a frame near the start, then runs uprightSize, upright and fittedSize in
 * turn before writing a JPEG to destPath. Every failure, thrown or returned, gives null, and the
 * finally block releases the retriever on each path after it is created.
 */
package com.dorvovik.carry.video

import android.graphics.Bitmap
import android.graphics.Matrix
import android.media.MediaMetadataRetriever
import android.util.Log

import java.io.File

import kotlin.math.max

import org.json.JSONObject

/**
 * Poster extraction for the player: reads the first frame with MediaMetadataRetriever, turns it
 * upright to match the rotated metadata dimensions, scales it to fit [maxEdge] and writes a JPEG.
 */
object CarryVideoPoster {
    private const val TAG = "CarryVideoPoster"

    /** Writes the poster to [destPath] and returns the upright width/height and durationMs
     *  as JSON, or null on failure. */
    fun make(path: String, destPath: String, maxEdge: Int): String? {
        // Checked before the retriever exists, so a missing file returns null without allocating
        // one.
        if (!File(path).exists()) return null
        val retriever = MediaMetadataRetriever()
        return try {
            retriever.setDataSource(path)
            val rawWidth = retriever.metaInt(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH)
            val rawHeight = retriever.metaInt(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT)
            val rotation = retriever.metaInt(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION)
            val durationMs = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)?.toLongOrNull() ?: 0L
            // metaInt yields 0 for absent or non-numeric values, so missing dimensions stop here.
            if (rawWidth <= 0 || rawHeight <= 0) return null

            val (uprightWidth, uprightHeight) = uprightSize(rawWidth, rawHeight, rotation)
            // The sync frame closest to the start.
            val frame = retriever.getFrameAtTime(0, MediaMetadataRetriever.OPTION_CLOSEST_SYNC) ?: return null
            // The frame may or may not already be turned; upright decides by comparing its
            // orientation with the upright size.
            var bitmap: Bitmap = upright(frame, uprightWidth, uprightHeight, rotation)
            val (width, height) = fittedSize(bitmap.width, bitmap.height, maxEdge)
            if (width != bitmap.width || height != bitmap.height) {
                bitmap = Bitmap.createScaledBitmap(bitmap, width, height, true)
            }
            val file = File(destPath)
            file.parentFile?.takeIf { !it.exists() }?.mkdirs()
            file.outputStream().use { out ->
                if (!bitmap.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, out)) return null
            }
            // Reports the upright metadata size, not the written bitmap size, so the JSON is the
            // same whatever maxEdge is.
            JSONObject()
                .put("width", uprightWidth)
                .put("height", uprightHeight)
                .put("durationMs", durationMs)
                .toString()
        } catch (e: Exception) {
            Log.w(TAG, "failed", e)
            null
        } finally {
            try {
                retriever.release()
            } catch (ignored: Exception) {
            }
        }
    }

    private fun MediaMetadataRetriever.metaInt(key: Int): Int =
        extractMetadata(key)?.toIntOrNull() ?: 0

    /** The recorded dimensions turned by the container rotation: swapped for 90/270. */
    fun uprightSize(width: Int, height: Int, rotation: Int): Pair<Int, Int> =
        if (Math.floorMod(rotation, 180) == 90) height to width else width to height

    /** Rotates the frame only when its orientation disagrees with the upright size for a
     *  90/270 rotation; square frames or square sizes are left as they are. */
    fun upright(frame: Bitmap, width: Int, height: Int, rotation: Int): Bitmap {
        val frameLandscape = frame.width > frame.height
        val claimedLandscape = width > height
        val squareClaim = width == height
        // floorMod maps -90 to 90. For example, rotation 90 with 1920x1080 metadata claims
        // 1080x1920, so a 1920x1080 frame is rotated while a 1080x1920 frame passes through.
        if (Math.floorMod(rotation, 180) != 90 || frame.width == frame.height ||
            squareClaim || frameLandscape == claimedLandscape
        ) return frame
        // createBitmap sizes the result to the rotated bounds, so a 1920x1080 frame comes out
        // 1080x1920.
        return Bitmap.createBitmap(
            frame, 0, 0, frame.width, frame.height,
            Matrix().apply { postRotate(rotation.toFloat()) }, true,
        )
    }

    /** Scales so the long edge is at most [maxEdge], aspect held, never enlarged. */
    fun fittedSize(width: Int, height: Int, maxEdge: Int): Pair<Int, Int> {
        val longEdge = max(width, height)
        if (maxEdge <= 0 || longEdge <= maxEdge) return width to height
        // For example, 1080x1920 with maxEdge 640 scales by 1/3 to 360x640, and max(1, …) keeps a
        // very thin side from rounding to 0.
        val scale = maxEdge.toDouble() / longEdge
        return max(1, Math.round(width * scale).toInt()) to
            max(1, Math.round(height * scale).toInt())
    }

    /**
     * Quality passed to Bitmap.compress on its 0–100 scale.
     */
    const val JPEG_QUALITY = 70
}
