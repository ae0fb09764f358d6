package com.dorvovik.carry.daylist

/**
 * One day-list paint: the version, ack and rule it was delivered with, the transition it
 * plays, and the rows to render.
 *
 * [fold] carries the ids whose rows keep folding while a patch is held.
 */
internal class CarryDayListModel(
    val version: Int,
    val ack: Int,
    val rule: Int,
    val transition: CarryDayListTransition,
    val enter: String?,
    val fold: Set<String>,
    val reveal: Float?,
    val rows: List<CarryDayRowModel>,
) {
    /**
     * Keep folding [folding] while a patch waits; the result plays as a plain UPDATE with
     * no enter or reveal.
     */
    fun waited(folding: Set<String>): CarryDayListModel =
        CarryDayListModel(version, ack, rule, CarryDayListTransition.UPDATE, null, fold + folding, null, rows)

    /**
     * Also keep folding [earlier], leaving everything else of this model as it is.
     */
    fun alsoFolding(earlier: Set<String>): CarryDayListModel =
        CarryDayListModel(version, ack, rule, transition, enter, fold + earlier, reveal, rows)
}
