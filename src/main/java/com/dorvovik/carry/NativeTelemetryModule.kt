/*
 * Exposes the telemetry store to JS as a TurboModule by forwarding each spec method to
 * TelemetryDatabase. JS numbers arrive as Double, so they are converted to Int on the way in, and
 * counts go back out as Double. The module keeps no state of its own beyond the context. Crash
 * hooks go to CarryCrashReporter, and monitoring is started through CarryMemorySnapshotter and
 * CarryAnrWatchdog.
 */
package com.dorvovik.carry

import com.carry.turbomodules.NativeTelemetrySpec
import com.facebook.react.bridge.ReactApplicationContext

class NativeTelemetryModule(private val reactContext: ReactApplicationContext) :
  NativeTelemetrySpec(reactContext) {

  /**
   * This is a getter, so getInstance is called on every use instead of the result being held in a
   * field.
   */
  private val db get() = TelemetryDatabase.getInstance(reactContext)

  override fun enqueue(
    type: String,
    name: String,
    timestamp: String,
    payloadJson: String,
    priority: Double,
  ) {
    // toInt truncates toward zero, so a priority of 2.9 from JS is stored as 2, and NaN becomes 0.
    db.enqueue(type, name, timestamp, payloadJson, priority.toInt())
  }

  override fun enqueueBatch(eventsJson: String) {
    db.enqueueBatch(eventsJson)
  }

  override fun drain(limit: Double): String = db.drain(limit.toInt())

  override fun markUploaded(ids: String) {
    db.markUploaded(ids)
  }

  override fun bumpAttempts(ids: String) {
    db.bumpAttempts(ids)
  }

  override fun evictOldest(keepCount: Double): Double {
    // keepCount is truncated the same way, and the Int result is widened back to Double because
    // numbers cross to JS as Double.
    val deleted = db.evictOldest(keepCount.toInt())
    return deleted.toDouble()
  }

  /**
   * coldStartMs is cut to whole milliseconds, so 1234.7 is passed as 1234, and the database's
   * String result goes back to JS unchanged.
   */
  override fun startSession(
    coldStartMs: Double,
    appVersion: String,
    osVersion: String,
    deviceModel: String,
  ): String =
    db.startSession(
      coldStartMs = coldStartMs.toInt(),
      appVersion = appVersion,
      osVersion = osVersion,
      deviceModel = deviceModel,
    )

  override fun touchSession() {
    db.touchSession()
  }

  override fun getSessionId(): String = db.getSessionId()

  override fun setEnabled(enabled: Boolean) {
    // This writes the database's flag property directly, and getEnabled reads the same property
    // back.
    db.setEnabledFlag(enabled)
  }

  override fun getEnabled(): Boolean = db.getEnabledFlag()

  override fun purge() {
    db.purge(reactContext)
  }

  override fun writeCrash(name: String, timestamp: String, payloadJson: String): Boolean =
    db.writeCrash(name, timestamp, payloadJson)

  override fun drainCrashes(): String = db.drainCrashes(reactContext)

  override fun writeCrashFileForTesting(name: String, payloadJson: String) {
    CarryCrashReporter.writeCrashFileForTesting(name, payloadJson)
  }

  override fun crashForTesting(kind: String) {
    CarryCrashReporter.crashForTesting(kind)
  }

  // Events written outside JS are spilled to telemetry-blobs/; this hands
  // them to JS.
  override fun drainBlobs(): String = db.drainBlobs(reactContext)

  override fun startMemorySnapshotter() {
    CarryMemorySnapshotter.start(reactContext)
  }

  override fun startAnrWatchdog() {
    CarryAnrWatchdog.start(reactContext)
  }

  /**
   * The delta is truncated like the other numbers, so a delta of 0.5 is passed as 0.
   */
  override fun incrementCounter(name: String, delta: Double, dateString: String) {
    db.incrementCounter(name, delta.toInt(), dateString)
  }

  // Hands stored counters to JS, like drainBlobs.
  override fun drainCounters(today: String): String = db.drainCounters(today)

  override fun readCounters(): String = db.readCounters()

  override fun beginBackgroundFlush(): Double = 0.0

  override fun endBackgroundFlush(token: Double) {}
}
