/*
 * Tracks the bitmap for one uri. setUri first takes a bitmap already in the loader's cache, or
 * else clears the current one and starts an async load. When a load finishes for the uri that is
 * still current, the result is stored and onChange is called.
 */
package com.dorvovik.carry.daylist

import android.content.Context
import android.graphics.Bitmap

class CarryDayRowPicture(
    private val context: Context,
    private val onChange: () -> Unit,
) {
    var uri: String? = null
        private set
    var bitmap: Bitmap? = null
        private set
    var failed = false
        private set

    fun setUri(next: String?, sidePx: Int) {
        // The same uri is skipped only if its bitmap is present, so calling again for a uri that
        // failed or is still loading starts a new load.
        if (next == uri && (bitmap != null || next == null)) return
        uri = next
        failed = false
        if (next == null) {
            bitmap = null
            return
        }
        CarryDayRowImageLoader.cached(next)?.let {
            bitmap = it
            return
        }
        // Clears the previous picture so it is not shown while the new uri loads.
        bitmap = null
        CarryDayRowImageLoader.load(context, next, sidePx) { bmp ->
            // Ignore results for a uri that has since been replaced.
            if (uri == next) {
                bitmap = bmp
                // A null result marks the load as failed and leaves no bitmap.
                failed = bmp == null
                onChange()
            }
        }
    }
}
