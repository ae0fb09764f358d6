/*
 * Tests the utils module's file helpers, download, clipboard media, video poster, figures and
 * notification permission through a test React host. Each promise call goes through awaited.
 * awaited steps the main looper a frame at a time and sleeps between steps, so work on other
 * threads can settle the promise, and it fails after ten seconds. Paths are built under the root
 * that fsAttachmentsRoot reports, which here is the activity's files dir.
 */
package com.dorvovik.carry

import android.Manifest
import android.app.NotificationManager
import android.content.pm.PackageManager
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.graphics.Bitmap
import android.media.MediaMetadataRetriever
import android.net.Uri
import com.facebook.react.bridge.ReadableArray
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class NativeUtilsTest {
  private lateinit var js: ReactTestHost
  private lateinit var utils: NativeUtilsModule
  private lateinit var root: File

  @Before
  fun start() {
    ShadowChoreographer.setPaused(true)
    js = ReactTestHost(NativeUtilsPackage())
    utils = js.module("NativeCarryUtils")
    root = File(utils.fsAttachmentsRoot())
  }

  /** Calls the module as JS would and waits for its promise. */
  private fun awaited(call: (ReactTestHost.Awaited) -> Unit): Any? {
    val promise = ReactTestHost.Awaited().also(call)
    val deadline = System.currentTimeMillis() + 10_000
    // The loop polls settled rather than value, since a call may settle with false or null.
    while (!promise.settled) {
      check(System.currentTimeMillis() < deadline) { "the promise never settled" }
      // A frame passes: the window's drawing holds back other main-thread work until then.
      ShadowLooper.idleMainLooper(16, TimeUnit.MILLISECONDS)
      // The short sleep gives background threads time between looper steps.
      Thread.sleep(5)
    }
    return promise.value
  }

  @Test
  fun fileHelpersWorkUnderTheAttachmentsRoot() {
    assertEquals(js.activity.filesDir.absolutePath, root.path)
    val a = "$root/notes/a.txt"
    // é takes two bytes in UTF-8, so the five-character text is 6 bytes on disk.
    assertEquals(true, awaited { utils.fsWriteFile(a, "héllo", it) })
    assertEquals(true, awaited { utils.fsExists(a, it) })
    assertEquals(6.0, awaited { utils.fsFileSize(a, it) })
    // The copies dir does not exist yet, so the copy has to create the target's parent.
    assertEquals(true, awaited { utils.fsCopyFile(a, "$root/copies/b.txt", it) })
    assertEquals(true, awaited { utils.fsMoveFile("$root/copies/b.txt", "$root/notes/c.txt", it) })
    // Listing order is not fixed, so the names are sorted before comparing.
    assertEquals(listOf("a.txt", "c.txt"), (awaited { utils.fsListDir("$root/notes", it) } as ReadableArray).toArrayList().sortedBy { it as String })
    assertEquals("héllo", File("$root/notes/c.txt").readText())
    assertEquals(true, awaited { utils.fsDeleteFile(a, it) })
    assertEquals(false, awaited { utils.fsExists(a, it) })
    assertEquals(true, awaited { utils.fsMkdirp("$root/x/y", it) })
    // A missing source gives false.
    assertEquals(false, awaited { utils.fsCopyFile("$root/missing", "$root/d", it) })
  }

  @Test
  fun aDownloadCarriesTheTokenAndLandsWholeOrNotAtAll() {
    // Port 0 lets the OS pick a free port, read back from server.address below.
    val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    server.createContext("/file") { exchange ->
      val ok = exchange.requestHeaders.getFirst("Authorization") == "Bearer tok"
      val body = "attachment".toByteArray()
      // A length of -1 tells HttpServer the 403 has no body.
      exchange.sendResponseHeaders(if (ok) 200 else 403, if (ok) body.size.toLong() else -1)
      if (ok) exchange.responseBody.write(body)
      exchange.close()
    }
    server.start()
    try {
      val url = "http://127.0.0.1:${server.address.port}/file"
      assertEquals(true, awaited { utils.fsDownloadFile(url, "$root/dl/f.bin", "tok", it) })
      assertEquals("attachment", File("$root/dl/f.bin").readText())
      // With the wrong token the server answers 403; the call gives false, the earlier file keeps
      // its content, and no other file is left in dl.
      assertEquals(false, awaited { utils.fsDownloadFile(url, "$root/dl/f.bin", "wrong", it) })
      assertEquals("attachment", File("$root/dl/f.bin").readText())
      assertEquals(listOf("f.bin"), File("$root/dl").list()!!.toList())
    } finally {
      server.stop(0)
    }
  }

  @Test
  fun clipboardMediaIsCopiedInAndAVideoPosterWrittenFromTheFirstFrame() {
    // 42 bytes of value 1 rather than a real PNG; only the size is checked.
    val picture = Uri.fromFile(File(js.activity.cacheDir, "shot.png").apply { writeBytes(ByteArray(42) { 1 }) })
    val clipboard = js.activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
    clipboard.setPrimaryClip(ClipData("picture", arrayOf("image/png"), ClipData.Item(picture)))
    // The result is a JSON array with one entry per copied item, holding its new path and size.
    val media = JSONArray(awaited { utils.readClipboardMedia("$root/pasted", it) } as String).getJSONObject(0)
    assertEquals(42, media.getInt("sizeBytes"))
    assertEquals(File(media.getString("path")).length(), 42L)

    // Robolectric has no video decoder: the retriever is told the video's facts and first frame.
    val video = File(root, "clip.mp4").apply { writeBytes(ByteArray(8)) }.path
    ShadowMediaMetadataRetriever.addMetadata(video, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "1280")
    ShadowMediaMetadataRetriever.addMetadata(video, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "720")
    ShadowMediaMetadataRetriever.addMetadata(video, MediaMetadataRetriever.METADATA_KEY_DURATION, "4000")
    ShadowMediaMetadataRetriever.addFrame(video, 0, Bitmap.createBitmap(1280, 720, Bitmap.Config.ARGB_8888))
    // The poster is asked for at 320 wide, yet the reported width is the video's 1280.
    val poster = JSONObject(awaited { utils.videoPoster(video, "$root/posters/p.jpg", 320.0, it) } as String)
    assertEquals(1280, poster.getInt("width"))
    assertEquals(4000, poster.getInt("durationMs"))
    assertTrue(File("$root/posters/p.jpg").length() > 0)
  }

  @Test
  fun figuresAndTheNotificationPermissionState() {
    // Sanity checks only: a positive start time and a jvmHeapMb key.
    assertTrue(utils.processStartMs() > 0)
    assertTrue(JSONObject(utils.getMemoryStatsJson()).has("jvmHeapMb"))

    // With notifications off and no answer given yet, the state reads undetermined.
    shadowOf(js.activity.getSystemService(NotificationManager::class.java)).setNotificationsEnabled(false)
    assertEquals("undetermined", awaited { utils.getNotificationPermission(it) })
    // Not awaited: the promise stays open until the activity gets the permission result.
    val asked = ReactTestHost.Awaited().also(utils::requestNotificationPermission)
    ShadowLooper.idleMainLooper(16, TimeUnit.MILLISECONDS)
    val request = shadowOf(js.activity).lastRequestedPermission
    assertEquals(listOf(Manifest.permission.POST_NOTIFICATIONS), request.requestedPermissions.toList())
    // Feeding a denial through the activity settles the pending ask with false and turns the state
    // to denied.
    js.activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
    assertEquals(false, asked.value)
    assertEquals("denied", awaited { utils.getNotificationPermission(it) })
  }
}
