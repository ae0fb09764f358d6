/*
 * Stamps the shared small icon and accent color onto any notification builder a caller passes in.
 */
package com.dorvovik.carry

import android.content.Context
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat

/**
 * Applies Carry's notification look (small icon and accent color) to a
 * `NotificationCompat.Builder`, on top of the caller's channel-specific
 * setup, so every notification-posting surface shares it.
 */
object CarryNotificationLook {
    /**
     * Returns the same builder after setting both, so callers keep chaining, as the push service
     * does with title and text.
     */
    fun apply(builder: NotificationCompat.Builder, context: Context): NotificationCompat.Builder =
        builder
            .setSmallIcon(R.drawable.ic_stat_carry)
            .setColor(ContextCompat.getColor(context, R.color.carry_notification))
}
