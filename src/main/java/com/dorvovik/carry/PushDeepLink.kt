/*
 * Decides where a notification tap should open and sets up the two notification channels.
 * ensureChannels creates a high-importance and a low-importance channel, each only when it is
 * absent. adopt rewrites a launch intent in place: when the intent has no data URI, its url or
 * taskId extras are turned into a carry URI through urlFrom, and the intent becomes ACTION_VIEW.
 * holdIfUnheard keeps that URI in a volatile field until JS calls takeHeld. After that call
 * jsListening stays true and nothing further is held.
 */
package com.dorvovik.carry

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle

/**
 * Where a push's tap lands, and the two channels notifications post to.
 *
 * A push's `url`/`taskId` extras are folded into the launch intent's data URI
 * so the tap target is read like any other deep link. Only the app's own
 * `carry` scheme is ever accepted as a jump target.
 */
object PushDeepLink {
  const val CHANNEL_ID = "carry_activity"

  /** Low-importance channel for updates to an existing notification. */
  const val QUIET_CHANNEL_ID = "carry_activity_quiet"
  private const val CHANNEL_NAME = "Shared lists"
  private const val CHANNEL_DESCRIPTION = "When someone assigns you a task or shares a list with you."
  private const val QUIET_CHANNEL_NAME = "Shared lists, silent"
  private const val QUIET_CHANNEL_DESCRIPTION =
    "Updates to a notification, as someone assigns you more tasks."

  /** Creates the app's notification channels if they are missing. */
  fun ensureChannels(context: Context) {
    val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    // Existing channels are left untouched, so changing a name or an importance here does not
    // reach devices that already have the channel.
    ensureChannel(nm, CHANNEL_ID, CHANNEL_NAME, CHANNEL_DESCRIPTION, NotificationManager.IMPORTANCE_HIGH)
    ensureChannel(
      nm, QUIET_CHANNEL_ID, QUIET_CHANNEL_NAME, QUIET_CHANNEL_DESCRIPTION,
      NotificationManager.IMPORTANCE_LOW,
    )
  }

  private fun ensureChannel(nm: NotificationManager, id: String, name: String, about: String, importance: Int) {
    if (nm.getNotificationChannel(id) != null) return
    NotificationChannel(id, name, importance)
      .apply { description = about }
      .also(nm::createNotificationChannel)
  }

  /** A `carry:` `url` wins; otherwise `taskId` maps to the task's own deep link. */
  fun urlFrom(data: Map<String, String?>): Uri? {
    data["url"]?.takeIf { it.isNotEmpty() }?.let { raw ->
      val uri = Uri.parse(raw)
      if (isCarryDeepLink(uri)) return uri
    }
    data["taskId"]?.takeIf { it.isNotEmpty() }?.let { return Uri.parse("carry://task/$it") }
    return null
  }

  /**
   * Folds an intent's push extras into its data URI when it has none yet.
   */
  fun adopt(intent: Intent?) {
    if (intent == null) return
    // Relaunched from recents: the old intent's deep link would replay, so
    // drop it and open normally.
    if (intent.flags and Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY != 0) {
      intent.data = null
      return
    }
    // An intent that already carries a URI keeps it, so extras are only read for intents without
    // one.
    if (intent.data != null) return
    intent.extras?.let(::stringsOf)?.let(::urlFrom)?.let { uri ->
      intent.action = Intent.ACTION_VIEW
      intent.data = uri
    }
  }

  /**
   * Only these two keys are read, and only as strings; a non-string value under either key reads
   * as null.
   */
  private fun stringsOf(extras: Bundle): Map<String, String?> =
    mapOf("url" to extras.getString("url"), "taskId" to extras.getString("taskId"))

  @Volatile private var held: String? = null

  /**
   * Whether JS has taken the held tap; once set, taps are no longer held.
   */
  @Volatile private var jsListening = false

  /**
   * Remembers a `carry:` VIEW intent's URL for JS to read once it mounts.
   * Stops holding once JS has called [takeHeld].
   */
  fun holdIfUnheard(intent: Intent?) {
    // adopt must run before this for a push tap to become an ACTION_VIEW intent that can be held;
    // a later unheard tap overwrites an earlier one.
    if (jsListening || intent?.action != Intent.ACTION_VIEW) return
    // Only the app's own scheme is held.
    val uri = intent?.data?.takeIf(::isCarryDeepLink) ?: return
    held = uri.toString()
  }

  /**
   * Hands JS its held tap, once, and marks JS as listening. Consumes the tap,
   * returning "" when none is held.
   */
  fun takeHeld(): String {
    jsListening = true
    // The held value is returned and the field cleared, and since jsListening now blocks further
    // holding, later calls return an empty string until resetHeldForTests runs.
    return held.also { held = null } ?: ""
  }

  /** Back to the initial state, so a test's sequence starts from nothing. */
  internal fun resetHeldForTests() {
    held = null
    jsListening = false
  }

  // Only ever the app's own scheme: a spoofed `javascript:` or `intent:` URL
  // must never become a jump target.
  private fun isCarryDeepLink(url: Uri): Boolean =
    url.scheme?.lowercase() == "carry"
}
