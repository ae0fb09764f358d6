/*
 * Filters incoming FCM messages and forwards the accepted ones to a single JS callback held in a
 * volatile field. A caller installs the callback with take and removes it with release. handToJs
 * builds the JSON through jsonOf and invokes whichever callback is current at that moment. Because
 * release compares against the lambda it is given, a late release from an old owner cannot clear a
 * newer callback installed by take.
 */
package com.dorvovik.carry

import com.google.firebase.messaging.RemoteMessage
import org.json.JSONObject

/**
 * Hands arriving pushes of the types in [TYPES] to a registered JS handler
 * as JSON.
 *
 * `data.type` selects the push, the notification's tag (or the message id)
 * its identity, title/body its preview, and the whole data map travels
 * under `data`. The handoff is synchronous: it returns whether JS took the
 * push.
 */
object PushArrival {
  /** Push types handed to JS. */
  val TYPES: Set<String> = setOf("task_assigned", "tasks_assigned", "share_invite")

  /** The JS entry point; null while none is registered. */
  @Volatile private var handler: ((String) -> Boolean)? = null

  /** Installs the JS entry point, replacing any previous one. */
  fun take(taker: (String) -> Boolean) {
    handler = taker
  }

  /** Removes the entry point, but only if it is the one passed. */
  fun release(taker: (String) -> Boolean) {
    // The comparison uses ==, so only the callback that take stored, or one equal to it, clears
    // the field.
    if (handler == taker) handler = null
  }

  /**
   * Hands a push to JS. Returns whether the handler took it; false when the
   * push has no notification, isn't one of [TYPES], or no handler is
   * registered.
   */
  fun handToJs(message: RemoteMessage): Boolean {
    val json = jsonOf(message) ?: return false
    // The field is read once here, so a release that happens after this read still lets this call
    // reach the old callback; with no callback the result is false.
    return handler?.invoke(json) ?: false
  }

  private fun jsonOf(message: RemoteMessage): String? {
    val notification = message.notification ?: return null
    // A missing type key yields null, which is never in TYPES, so such messages are rejected too.
    if (message.data["type"] !in TYPES) return null
    val data = JSONObject()
    message.data.forEach { (key, value) -> data.put(key, value) }
    // The id falls back from tag to message id to an empty string, so a push with no tag and
    // message id m1 gets the id m1.
    return JSONObject()
      .put("id", notification.tag ?: message.messageId ?: "")
      .put("title", notification.title ?: "")
      .put("body", notification.body ?: "")
      .put("data", data)
      .toString()
  }
}
