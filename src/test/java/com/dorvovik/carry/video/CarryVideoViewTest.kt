/*
 * Mounts the video view through a test React host, drives the player's own thread and the
 * Robolectric main looper by hand, and checks what JS hears: readiness with duration, progress,
 * end and errors. Each test copies a bundled clip into the activity's files dir and mounts the
 * view with props. It then either waits for an event with until or steps a fixed span of time with
 * step. The player is read by reflection from the view's private field named player, so the tests
 * depend on that field's name.
 */
package com.dorvovik.carry.video

import android.view.View
import androidx.media3.exoplayer.ExoPlayer
import com.dorvovik.carry.ReactTestHost
import java.io.File
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class CarryVideoViewTest {
  private val js = ReactTestHost(CarryVideoPackage())

  /** Lets the player's thread and the main looper run until JS has heard [name]. */
  private fun until(name: String): Map<String, Any?> {
    // The deadline is wall-clock time because the player works on its own thread. Each pass idles
    // the main looper for 10 ms and sleeps 2 ms so that thread can run. On timeout the message
    // lists every event name heard so far.
    val deadline = System.currentTimeMillis() + 20_000
    while (js.viewEvents(name).isEmpty()) {
      check(System.currentTimeMillis() < deadline) { "no $name; heard ${js.events.map { it.first }}" }
      ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS)
      Thread.sleep(2)
    }
    return js.viewEvents(name).last()
  }

  private fun tinyVideo(): File = File(js.activity.filesDir, "tiny.mp4").also { file ->
    javaClass.getResourceAsStream("/video/tiny.mp4")!!.use { input -> file.outputStream().use { input.copyTo(it) } }
  }

  @Test
  fun aFilePlaysToItsEndAndJsHearsItOnTheWay() {
    val view = js.mount("CarryVideoView", mapOf("source" to tinyVideo().path, "paused" to false, "muted" to true))
    // Muted shows up as a volume of zero on the player itself, read through the private field.
    assertEquals(0f, (playerOf(view) as ExoPlayer).volume)

    // Robolectric has no video decoder, so the picture's size and first frame never come.
    assertEquals(1000.0, until("topVideoReady")["durationMs"])
    until("topVideoEnd")
    // The player can pass the end by up to one of its 10 ms work steps before it stops.
    assertEquals(1000.0, js.viewEvents("topVideoProgress").last()["positionMs"] as Double, 10.0)
  }

  @Test
  fun pausedSeekHostPauseAndDropReachThePlayer() {
    val view = js.mount("CarryVideoView", mapOf("source" to tinyVideo().path, "paused" to true))
    until("topVideoReady")
    js.command(view, "seek", 400.0)
    // A seek while paused is reported as progress at once, with no time stepped.
    assertEquals(400.0, js.viewEvents("topVideoProgress").last()["positionMs"])
    // step gives 10 ms of looper time and a 1 ms sleep per pass. 1500 ms is longer than the 1000
    // ms clip, so hearing no end shows the pause held.
    step(1500)
    assertEquals(emptyList<Any>(), js.viewEvents("topVideoEnd"))

    js.update(view, mapOf("paused" to false))
    // The props now say play, but the host is paused, so the clip must still not end. Resuming the
    // host lets it run out.
    js.host.onHostPause(js.activity)
    step(1500)
    assertEquals(emptyList<Any>(), js.viewEvents("topVideoEnd"))
    js.host.onHostResume(js.activity)
    until("topVideoEnd")

    js.uiManager.dropView(view.id)
    // Dropping the view leaves its player field null.
    assertEquals(null, playerOf(view))
  }

  private fun playerOf(view: View): Any? =
    view.javaClass.getDeclaredField("player").apply { isAccessible = true }.get(view)

  private fun step(ms: Long) {
    repeat((ms / 10).toInt()) {
      ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS)
      Thread.sleep(1)
    }
  }

  @Test
  fun aMissingFileIsReportedAsMissing() {
    js.mount("CarryVideoView", mapOf("source" to "/no/such/video.mp4", "paused" to false))
    assertEquals("missing", until("topVideoError")["code"])
  }
}
