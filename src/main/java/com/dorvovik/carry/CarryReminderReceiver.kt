/*
 * Entry point for reminder alarms: it checks the action, takes the task id from the data URI's
 * scheme-specific part and passes it, with the alarm's minute, to CarryReminders.fire.
 */
package com.dorvovik.carry

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/**
 * Receives a reminder alarm and hands it to [CarryReminders.fire], which decides whether the
 * task's reminder is still due and posts its notification.
 */
class CarryReminderReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent?) {
        if (intent == null || intent.action != CarryReminders.ACTION) return
        val id = intent.data?.schemeSpecificPart
        if (id.isNullOrEmpty()) return
        // A missing extra gives 0, which fire treats as matching whatever entry is stored.
        CarryReminders.fire(context, id, intent.getLongExtra(CarryReminders.EXTRA_AT, 0))
    }
}
