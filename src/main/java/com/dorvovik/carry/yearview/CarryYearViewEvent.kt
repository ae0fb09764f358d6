/*
 * Wraps a month-tile press in a React Native direct event. monthPress builds a new map of month,
 * year and page coordinates, and the event hands that map out under topMonthPress. REGISTRATIONS
 * maps that name to the onMonthPress prop.
 */
package com.dorvovik.carry.yearview

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.WritableMap
import com.facebook.react.uimanager.events.Event

/** Direct event sent when a month tile is pressed. */
internal class CarryYearViewEvent
private constructor(surfaceId: Int, viewTag: Int, private val payload: WritableMap) :
    Event<CarryYearViewEvent>(surfaceId, viewTag) {
  override fun getEventName(): String = MONTH_PRESS

  override fun getEventData(): WritableMap = payload

  // Coalescing is off, so every press is delivered on its own and none are merged.
  override fun canCoalesce(): Boolean = false

  internal companion object {
    const val MONTH_PRESS = "topMonthPress"

    /** Maps the native event name to its JS prop. */
    val REGISTRATIONS: Map<String, Any> =
        mapOf(MONTH_PRESS to mapOf("registrationName" to "onMonthPress"))

    /** Builds a fresh payload for each press. */
    fun monthPress(
        surfaceId: Int,
        viewTag: Int,
        month: Int,
        year: Int,
        pageX: Double,
        pageY: Double,
    ): CarryYearViewEvent {
      val payload = Arguments.createMap()
      payload.putInt("month", month)
      payload.putInt("year", year)
      payload.putDouble("pageX", pageX)
      payload.putDouble("pageY", pageY)
      return CarryYearViewEvent(surfaceId, viewTag, payload)
    }
  }
}
