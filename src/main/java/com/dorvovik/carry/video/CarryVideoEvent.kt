/*
 * Carries a named video event with a flat key/value payload from the native player to React
 * Native. The payload is turned into a WritableMap when the event data is requested.
 */
package com.dorvovik.carry.video

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.WritableMap
import com.facebook.react.uimanager.events.Event

/**
 * The typed payload the carry video player emits to JS. The `top`-prefixed event names map
 * to the `onVideo*` props through [REGISTRATIONS].
 */
class CarryVideoEvent(
    surfaceId: Int,
    viewTag: Int,
    private val name: String,
    private val payload: Map<String, Any?>,
) : Event<CarryVideoEvent>(surfaceId, viewTag) {
    override fun getEventName(): String = name

    // Progress updates may coalesce so stale positions don't queue up.
    override fun canCoalesce(): Boolean = name == PROGRESS

    override fun getEventData(): WritableMap {
        val map = Arguments.createMap()
        // Types are tested in order, so Int stays an integer while Long, Float and Double are sent
        // as doubles. Any other value type, such as a list or nested map, is skipped without
        // error.
        payload.forEach { (key, value) ->
            when (value) {
                is String -> map.putString(key, value)
                is Boolean -> map.putBoolean(key, value)
                is Int -> map.putInt(key, value)
                is Number -> map.putDouble(key, value.toDouble())
            }
        }
        return map
    }

    companion object {
        const val READY = "topVideoReady"
        const val FIRST_FRAME = "topVideoFirstFrame"
        const val PROGRESS = "topVideoProgress"
        const val END = "topVideoEnd"
        const val ERROR = "topVideoError"

        /** Event name to JS registration name. */
        val REGISTRATIONS: Map<String, Any> = mapOf(
            READY to mapOf("registrationName" to "onVideoReady"),
            FIRST_FRAME to mapOf("registrationName" to "onVideoFirstFrame"),
            PROGRESS to mapOf("registrationName" to "onVideoProgress"),
            END to mapOf("registrationName" to "onVideoEnd"),
            ERROR to mapOf("registrationName" to "onVideoError"),
        )
    }
}
