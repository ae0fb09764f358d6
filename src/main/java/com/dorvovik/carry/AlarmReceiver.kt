/*
 * Runs the daily carry when its alarm fires. It carries tasks through DatabaseManager, sends any
 * resulting delta out through NativeUtilsModule, and writes a telemetry blob with the run's
 * duration and task count. It then arms the next carry. Each stage has its own try block, so a
 * failed carry or telemetry write never skips the re-arm that keeps the daily chain going.
 */
package com.dorvovik.carry

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log
import org.json.JSONObject

class AlarmReceiver: BroadcastReceiver() {

    companion object{
        private const val TAG  = "CARRY_LOG"
    }

    override fun onReceive(context: Context, intent: Intent?) {
        Log.d(TAG, "AlarmReceiver triggered")
        val start = System.currentTimeMillis()
        var carriedCount = 0
        try {
            // install runs before the carry and before the writeBlob call below.
            TelemetryBlobWriter.install(context)
            val carriedDelta = DatabaseManager.getInstance(context).carryTasksAndGetDelta()
            if (carriedDelta != null) {
                NativeUtilsModule.sendTasksCarriedEvent(context, carriedDelta)
                Log.d(TAG, "Tasks carried and event emitted")
                // The count is set only after the event is sent. If the send throws, the count
                // stays 0 for telemetry.
                carriedCount = countTasksInDelta(carriedDelta)
            } else {
                Log.d(TAG, "No tasks to carry")
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error during task carry", e)
        }
        try {
            val extra = JSONObject()
            extra.put("duration_ms", System.currentTimeMillis() - start)
            extra.put("count", carriedCount)
            extra.put("trigger", "alarm")
            TelemetryBlobWriter.writeBlob("carry.run", extra.toString())
        } catch (e: Exception) { Log.w(TAG, "telemetry blob write failed", e) }
        // Runs on every path after both try blocks, so the next midnight is armed even when the
        // carry failed.
        CarryAlarms.armCarry(context)
    }

    private fun countTasksInDelta(delta: String): Int {
        return try {
            // A delta of {"tasks":[a,b]} gives 2. A missing key, a non-array value or malformed
            // JSON gives 0.
            JSONObject(delta).optJSONArray("tasks")?.length() ?: 0
        } catch (_: Exception) { 0 }
    }
}
