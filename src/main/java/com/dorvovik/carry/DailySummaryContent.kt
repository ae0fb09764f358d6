/*
 * Turns the day's carried and new task counts into a notification title and an optional body,
 * using "task" for exactly one and "tasks" otherwise.
 */
package com.dorvovik.carry

/**
 * The content of the daily-summary notification: a single headline, with the
 * carried/new breakdown as the supporting line only when both kinds are
 * present.
 */
data class DailySummaryContent(
    val title: String,
    val body: String?,
) {
    companion object {
        /**
         * Null when there is nothing carried and nothing new today.
         */
        fun forCounts(carriedTasks: Int, newTodayTasks: Int): DailySummaryContent? {
            if (carriedTasks == 0 && newTodayTasks == 0) return null

            // For example, 2 carried and 1 new give the title "3 tasks today" and the body "2
            // carried over, 1 new".
            val total = carriedTasks + newTodayTasks
            return when {
                carriedTasks > 0 && newTodayTasks > 0 -> DailySummaryContent(
                    title = "$total ${taskWord(total)} today",
                    body = "$carriedTasks carried over, $newTodayTasks new",
                )
                // With only carried tasks, 1 carried gives "1 task carried over" and no body. The
                // else branch covers the case where only new tasks exist.
                carriedTasks > 0 -> DailySummaryContent(
                    title = "$carriedTasks ${taskWord(carriedTasks)} carried over",
                    body = null,
                )
                else -> DailySummaryContent(
                    title = "$newTodayTasks ${taskWord(newTodayTasks)} today",
                    body = null,
                )
            }
        }

        private fun taskWord(count: Int): String = if (count == 1) "task" else "tasks"
    }
}
