/*
 * Delivers one named composer field event to React with a flat payload of strings, booleans and
 * numbers. The companion names are what each event is sent under, and REGISTRATIONS ties each name
 * to the JS prop that receives it.
 */
package com.dorvovik.carry.composer

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.WritableMap
import com.facebook.react.uimanager.events.Event

internal class CarryComposerFieldEvent(
  surfaceId: Int,
  viewTag: Int,
  private val name: String,
  private val payload: Map<String, Any>,
) : Event<CarryComposerFieldEvent>(surfaceId, viewTag) {
  override fun getEventName(): String = name

  override fun getEventData(): WritableMap =
    Arguments.createMap().also { map ->
      for ((key, value) in payload) {
        // Values of any other type are skipped without error. Int must be tested before Number, or
        // it would fall into the Number branch; Long, Float and Double all become doubles.
        when (value) {
          is String -> map.putString(key, value)
          is Boolean -> map.putBoolean(key, value)
          is Int -> map.putInt(key, value)
          is Number -> map.putDouble(key, value.toDouble())
        }
      }
    }

  /**
   * Returning false delivers every event, so two change events in one frame are not merged into
   * the last one.
   */
  override fun canCoalesce(): Boolean = false

  companion object {
    const val CHANGE: String = "topFieldChange"
    const val SELECTION: String = "topFieldSelection"
    const val SIZE: String = "topFieldSize"
    const val FOCUS: String = "topFieldFocus"
    const val BLUR: String = "topFieldBlur"
    const val SUBMIT: String = "topFieldSubmit"
    const val PASTE_MEDIA: String = "topFieldPasteMedia"
    val REGISTRATIONS: Map<String, Any> =
      mapOf(
        CHANGE to mapOf("registrationName" to "onFieldChange"),
        SELECTION to mapOf("registrationName" to "onFieldSelection"),
        SIZE to mapOf("registrationName" to "onFieldSize"),
        FOCUS to mapOf("registrationName" to "onFieldFocus"),
        BLUR to mapOf("registrationName" to "onFieldBlur"),
        SUBMIT to mapOf("registrationName" to "onFieldSubmit"),
        PASTE_MEDIA to mapOf("registrationName" to "onFieldPasteMedia"),
      )
  }
}
