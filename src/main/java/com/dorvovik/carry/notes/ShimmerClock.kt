/*
 * Supplies uptime milliseconds as a function, so every timing read uses one clock.
 */
package com.dorvovik.carry.notes

import android.os.SystemClock

/** The uptime clock that shimmer timing is read from. */
internal object ShimmerClock : () -> Long {
  override fun invoke(): Long = SystemClock.uptimeMillis()
}
