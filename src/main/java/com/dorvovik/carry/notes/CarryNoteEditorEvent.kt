/*
 * Carries one editor-to-JS event: a name from the constants below, the target view and a flat
 * payload that becomes a React Native map when dispatched. REGISTRATIONS pairs each top-prefixed
 * name with the JS prop that receives it. Since canCoalesce is false, every queued event reaches
 * JS even when several share a name.
 */
package com.dorvovik.carry.notes

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.WritableMap
import com.facebook.react.uimanager.events.Event

/**
 * Editor → JS events. [REGISTRATIONS] maps each event name to the JS prop it is
 * delivered to.
 */
internal class CarryNoteEditorEvent(
    surfaceId: Int,
    viewTag: Int,
    private val name: String,
    private val payload: Map<String, Any>,
) : Event<CarryNoteEditorEvent>(surfaceId, viewTag) {

    override fun getEventName(): String = name

    override fun canCoalesce(): Boolean = false

    // Strings, booleans and numbers are passed on; values of any other type are dropped.
    override fun getEventData(): WritableMap = Arguments.createMap().apply {
        for ((key, value) in payload) {
            // Int is tested before Number so whole ints stay integers; Long, Float and Double all
            // go out as doubles.
            when (value) {
                is String -> putString(key, value)
                is Boolean -> putBoolean(key, value)
                is Int -> putInt(key, value)
                is Number -> putDouble(key, value.toDouble())
            }
        }
    }

    companion object {
        const val EDIT_INTENT = "topEditIntent"
        const val SELECTION = "topSelectionChange"
        const val FOCUS = "topEditorFocus"
        const val BLUR = "topEditorBlur"
        const val ATTACHMENT_TAP = "topAttachmentTap"
        const val CONTENT_SIZE = "topContentSizeChange"
        const val PASTE_MEDIA = "topPasteMedia"

        /**
         * Its keys must match the names passed to the constructor, or an event has no prop to land
         * on.
         */
        val REGISTRATIONS: Map<String, Any> = mapOf(
            EDIT_INTENT to mapOf("registrationName" to "onEditIntent"),
            SELECTION to mapOf("registrationName" to "onSelectionChange"),
            FOCUS to mapOf("registrationName" to "onEditorFocus"),
            BLUR to mapOf("registrationName" to "onEditorBlur"),
            ATTACHMENT_TAP to mapOf("registrationName" to "onAttachmentTap"),
            CONTENT_SIZE to mapOf("registrationName" to "onContentSizeChange"),
            PASTE_MEDIA to mapOf("registrationName" to "onPasteMedia"),
        )
    }
}
