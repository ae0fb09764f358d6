/*
 * Holds one task's fields, with only the id and completion flag required and everything else
 * nullable.
 */
package com.dorvovik.carry

data class CarryTask(
    val id: String,
    val text: String?,
    val dateString: String?,
    val completed: Boolean,
    val createdDate: String?,
    val completedDate: String?,
    val listId: String?,
    val scheduleOptionId: String?,
    val time: String?
)
