/*
 * Keeps a small pool of GPU render targets, each an ImageReader holding one RGBA buffer plus a
 * HardwareRenderer that draws into that reader's surface. Callers take a target with obtain and
 * give it back with recycle. Recycle closes any held image, then either parks the target in the
 * idle list or destroys it. The idle list and one main-looper timer are the only shared state:
 * obtain cancels the timer and recycle restarts it, so parked targets are destroyed only after
 * three seconds with no new request.
 */
package com.margelo.nitro.nitrothemetransition

import android.graphics.HardwareRenderer
import android.graphics.PixelFormat
import android.hardware.HardwareBuffer
import android.media.Image
import android.media.ImageReader
import android.os.Handler
import android.os.Looper

/**
 * ImageReader + HardwareRenderer leases reused across transitions. Idle leases are
 * kept for a short while and released once no new lease has been requested.
 */
internal object SurfacePool {

	/**
	 * Matched by exact width and height; recycle checks the size before adding, so it never holds
	 * more than MAX_IDLE entries.
	 */
	private val idle = mutableListOf<Lease>()
	/**
	 * Bound to the main looper, so the delayed drain always runs on the main thread.
	 */
	private val handler = Handler(Looper.getMainLooper())

	/** Surfaces below this pixel count are not pooled. */
	private const val MIN_POOLED_PIXELS = 600_000

	/** Cap how many idle surfaces linger. */
	private const val MAX_IDLE = 2

	/** After a quiet spell, drop any idle surface so its ImageReader and renderer
	 *  are not held for the whole app session. */
	private const val TRIM_DELAY_MS = 3000L

	/**
	 * A single Runnable instance, so removeCallbacks can find and cancel the pending trim.
	 */
	private val trim = Runnable { drain() }

	/** One render target: the ImageReader, the HardwareRenderer drawing into its surface,
	 *  and the image currently taken from it. */
	class Lease(
		val reader: ImageReader,
		val renderer: HardwareRenderer,
		val width: Int,
		val height: Int,
	) {
		/** Image currently held from the reader; null when none. */
		var image: Image? = null

		/** Set when rendering into the lease failed; a faulted lease is never reused. */
		var faulted = false
	}

	/** Pop an idle lease of the requested size, or build a fresh one. */
	fun obtain(width: Int, height: Int): Lease {
		// Any new request cancels a pending trim, which keeps parked targets alive through a burst
		// of transitions.
		handler.removeCallbacks(trim)
		// Only an exact size match is reused; a parked 1080x2400 target never serves a 1080x2300
		// request.
		val idx = idle.indexOfFirst { it.width == width && it.height == height }
		if (idx >= 0) return idle.removeAt(idx)
		// maxImages is 1, so the held image must be closed before the next one can be acquired.
		// The usage flags let the GPU both render into the buffer and sample from it.
		val reader = ImageReader.newInstance(
			width,
			height,
			PixelFormat.RGBA_8888,
			1,
			HardwareBuffer.USAGE_GPU_SAMPLED_IMAGE or HardwareBuffer.USAGE_GPU_COLOR_OUTPUT,
		)
		val renderer = HardwareRenderer()
		renderer.setSurface(reader.surface)
		return Lease(reader, renderer, width, height)
	}

	/** Return a lease. Releases its held image, then parks or destroys it. */
	fun recycle(lease: Lease) {
		lease.image?.close()
		lease.image = null
		// A faulted lease, or an incidentally small one, is destroyed rather than
		// parked so only full-size transition surfaces get reused.
		if (lease.faulted || lease.width * lease.height < MIN_POOLED_PIXELS || idle.size >= MAX_IDLE) {
			destroy(lease)
		} else {
			idle.add(lease)
		}
		// Reset the quiet timer: only once nothing is acquired for TRIM_DELAY_MS do we
		// give the idle surfaces back, so a rapid burst reuses them instead of rebuilding.
		// obtain cancelled it, so a destroyed lease restarts it too, for the leases still parked.
		handler.removeCallbacks(trim)
		handler.postDelayed(trim, TRIM_DELAY_MS)
	}

	private fun drain() {
		for (lease in idle) destroy(lease)
		idle.clear()
	}

	/**
	 * Exceptions while releasing are swallowed, so drain still reaches every lease.
	 */
	private fun destroy(lease: Lease) {
		try {
			lease.image?.close()
			lease.image = null
			lease.renderer.destroy()
			lease.reader.close()
		} catch (e: Throwable) {
		}
	}
}
