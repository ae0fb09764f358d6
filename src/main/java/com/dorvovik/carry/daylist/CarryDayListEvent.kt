/*
 * Carries day-list interactions to JS as React Native events. The private constructor forces
 * creation through the factories, each of which pairs one native name with a payload of fixed keys
 * and a coalescing flag. `REGISTRATIONS` maps each native name to the JS prop name that receives
 * it. Payload keys are read by the JS side, so renaming one breaks that contract.
 */
package com.dorvovik.carry.daylist

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.WritableMap
import com.facebook.react.uimanager.events.Event

/**
 * Events sent from the day list to JS. Model-applied and visible-range events coalesce; the
 * others don't.
 */
class CarryDayListEvent private constructor(
    surfaceId: Int,
    viewTag: Int,
    private val name: String,
    private val payload: WritableMap,
    private val coalesces: Boolean,
) : Event<CarryDayListEvent>(surfaceId, viewTag) {

    override fun getEventName(): String = name

    override fun getEventData(): WritableMap = payload

    /**
     * When this is true, the dispatcher may merge a pending event of the same name and view with a
     * newer one, so JS sees only the latest model version or range.
     */
    override fun canCoalesce(): Boolean = coalesces

    companion object {
        // Native event names, "top"-prefixed.
        const val ROW_TAP = "topRowTap"
        const val TOGGLE_COMPLETE = "topToggleComplete"
        const val ROW_LONG_PRESS = "topRowLongPress"
        const val ATTACHMENT_PRESS = "topAttachmentPress"
        const val DRAG_START = "topDragStart"
        const val REORDER = "topReorder"
        const val MODEL_APPLIED = "topModelApplied"
        const val VISIBLE_RANGE = "topVisibleRange"

        /**
         * `region` and `linkIndex` are passed through as given; no value is checked here.
         */
        fun rowTap(surfaceId: Int, viewTag: Int, id: String, region: String, linkIndex: Int): CarryDayListEvent =
            CarryDayListEvent(surfaceId, viewTag, ROW_TAP, Arguments.createMap().also {
                it.putString("id", id)
                it.putString("region", region)
                it.putInt("linkIndex", linkIndex)
            }, coalesces = false)

        fun toggleComplete(surfaceId: Int, viewTag: Int, id: String, completed: Boolean, seq: Int): CarryDayListEvent =
            CarryDayListEvent(surfaceId, viewTag, TOGGLE_COMPLETE, Arguments.createMap().also {
                // `seq` is forwarded unchanged, so JS can match this event to its own sequence.
                it.putString("id", id); it.putBoolean("completed", completed); it.putInt("seq", seq)
            }, coalesces = false)

        fun rowLongPress(surfaceId: Int, viewTag: Int, id: String): CarryDayListEvent =
            CarryDayListEvent(surfaceId, viewTag, ROW_LONG_PRESS, Arguments.createMap().also {
                it.putString("id", id)
            }, coalesces = false)

        fun attachmentPress(
            surfaceId: Int,
            viewTag: Int,
            id: String,
            x: Double,
            y: Double,
            width: Double,
            height: Double,
        ): CarryDayListEvent =
            CarryDayListEvent(surfaceId, viewTag, ATTACHMENT_PRESS, Arguments.createMap().also {
                // The rectangle is forwarded as doubles with no unit conversion here.
                it.putString("id", id)
                it.putDouble("x", x)
                it.putDouble("y", y)
                it.putDouble("width", width)
                it.putDouble("height", height)
            }, coalesces = false)

        fun dragStart(surfaceId: Int, viewTag: Int, id: String): CarryDayListEvent =
            CarryDayListEvent(surfaceId, viewTag, DRAG_START, Arguments.createMap().also {
                it.putString("id", id)
            }, coalesces = false)

        fun reorder(surfaceId: Int, viewTag: Int, order: List<String>, movedId: String, seq: Int): CarryDayListEvent =
            CarryDayListEvent(surfaceId, viewTag, REORDER, Arguments.createMap().also {
                // The array keeps the list's order, giving the full order after the move,
                // alongside the moved id.
                val arr = Arguments.createArray()
                order.forEach(arr::pushString)
                it.putArray("order", arr)
                it.putString("movedId", movedId)
                it.putInt("seq", seq)
            }, coalesces = false)

        /** Reports an applied model version with its timing and pool sizes. */
        fun modelApplied(
            surfaceId: Int,
            viewTag: Int,
            version: Int,
            ms: Double,
            pool: Int,
            configured: Int,
        ): CarryDayListEvent =
            CarryDayListEvent(surfaceId, viewTag, MODEL_APPLIED, Arguments.createMap().also {
                // The version goes out under the short key "v", which is the key JS must read.
                it.putInt("v", version)
                it.putDouble("ms", ms)
                it.putInt("pool", pool)
                it.putInt("configured", configured)
            }, coalesces = true)

        /**
         * `first` and `last` are forwarded without checks, so their meaning for an empty list is
         * set by the caller.
         */
        fun visibleRange(surfaceId: Int, viewTag: Int, first: Int, last: Int): CarryDayListEvent =
            CarryDayListEvent(surfaceId, viewTag, VISIBLE_RANGE, Arguments.createMap().also {
                it.putInt("first", first); it.putInt("last", last)
            }, coalesces = true)

        // Native event name → JS registration name.
        val REGISTRATIONS: Map<String, Any> = mapOf(
            ROW_TAP to mapOf("registrationName" to "onRowTap"),
            TOGGLE_COMPLETE to mapOf("registrationName" to "onToggleComplete"),
            ROW_LONG_PRESS to mapOf("registrationName" to "onRowLongPress"),
            ATTACHMENT_PRESS to mapOf("registrationName" to "onAttachmentPress"),
            DRAG_START to mapOf("registrationName" to "onDragStart"),
            REORDER to mapOf("registrationName" to "onReorder"),
            MODEL_APPLIED to mapOf("registrationName" to "onModelApplied"),
            VISIBLE_RANGE to mapOf("registrationName" to "onVisibleRange"),
        )
    }
}
