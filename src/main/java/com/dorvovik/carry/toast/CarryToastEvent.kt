/*
 * Carries a named toast event from one native view, identified by surface and tag, to JavaScript
 * with an empty payload.
 */
package com.dorvovik.carry.toast

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.WritableMap
import com.facebook.react.uimanager.events.Event

internal class CarryToastEvent(
  surfaceId: Int,
  viewTag: Int,
  private val name: String,
) : Event<CarryToastEvent>(surfaceId, viewTag) {
  override fun getEventName(): String = name

  override fun getEventData(): WritableMap = Arguments.createMap()
}
