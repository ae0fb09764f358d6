/*
 * Builds Path masks for sweep-style transitions, which are measured along a unit direction vector.
 * normal turns a direction and tilt into that vector. projection gives the range of t that the
 * screen covers. addHalfPlane and addSlab then add rectangles bounded by lines at given t values,
 * and reach sizes those rectangles so their edges run past the screen.
 */
package com.margelo.nitro.nitrothemetransition

import android.graphics.Path
import kotlin.comparisons.minOf
import kotlin.comparisons.maxOf

/**
 * Mask paths along the travel axis. Position is a unit normal n = (nx, ny) with
 * t = x*nx + y*ny the offset along it. These helpers build a half-plane and a
 * slab perpendicular to n.
 */
internal object SweepGeometry {

	/** Unit normal from the travel direction and tilt. */
	fun normal(direction: ThemeTransitionDirection, angleDeg: Double): FloatArray {
		val base = when (direction) {
			ThemeTransitionDirection.TOP -> floatArrayOf(0f, -1f)
			ThemeTransitionDirection.BOTTOM -> floatArrayOf(0f, 1f)
			ThemeTransitionDirection.LEFT -> floatArrayOf(-1f, 0f)
			ThemeTransitionDirection.RIGHT -> floatArrayOf(1f, 0f)
		}
		// With no tilt, the axis vector is returned as is, which skips the trig.
		if (angleDeg == 0.0) return base
		val rad = Math.toRadians(angleDeg)
		val cs = kotlin.math.cos(rad).toFloat()
		val sn = kotlin.math.sin(rad).toFloat()
		// Rotate by +angle.
		return floatArrayOf(base[0] * cs - base[1] * sn, base[0] * sn + base[1] * cs)
	}

	/** Min/max of t over the screen corners, giving the travel endpoints
	 *  (min=start, max=end). */
	fun projection(width: Float, height: Float, nx: Float, ny: Float): FloatArray {
		val tx = width * nx
		val ty = height * ny
		val txy = tx + ty
		// The four corners project to 0, tx, ty and tx+ty. For a 1000x2000 screen with TOP (0,-1),
		// that gives min -2000 and max 0.
		return floatArrayOf(minOf(0f, tx, ty, txy), maxOf(0f, tx, ty, txy))
	}

	/** Add the half-plane t >= threshold (the side the normal points to) onto `path`. */
	fun addHalfPlane(path: Path, nx: Float, ny: Float, threshold: Float, reach: Float) {
		// The point on the threshold line closest to the origin.
		val cx = nx * threshold
		val cy = ny * threshold
		// d runs along the boundary line, perpendicular to n, while u runs along n toward the kept
		// side.
		val dx = -ny * reach
		val dy = nx * reach
		val ux = nx * reach
		val uy = ny * reach
		// A rectangle 2*reach wide, covering t from threshold to threshold+reach.
		path.moveTo(cx + dx, cy + dy)
		path.lineTo(cx - dx, cy - dy)
		path.lineTo(cx - dx + ux, cy - dy + uy)
		path.lineTo(cx + dx + ux, cy + dy + uy)
		path.close()
	}

	/** Add the t-slab [from, to] between two lines perpendicular to the normal. */
	fun addSlab(path: Path, nx: Float, ny: Float, from: Float, to: Float, reach: Float) {
		val fx = nx * from
		val fy = ny * from
		val dx = -ny * reach
		val dy = nx * reach
		// The edge on line t=from, spanning 2*reach.
		path.moveTo(fx + dx, fy + dy)
		path.lineTo(fx - dx, fy - dy)
		val lx = nx * to
		val ly = ny * to
		path.lineTo(lx - dx, ly - dy)
		// The matching edge on line t=to, ordered so the quad does not cross itself.
		path.lineTo(lx + dx, ly + dy)
		path.close()
	}

	/** Extent large enough that the mask edges always reach past the screen. */
	fun reach(width: Float, height: Float): Float = (width + height) * 2f
}
