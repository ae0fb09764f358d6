/*
 * Plays one video source through an ExoPlayer onto a TextureView child and reports playback to
 * React as direct events, handing each one to an optional listener as well. Prop setters only
 * record values. commit() reloads a changed source and then sync() pushes the paused, muted and
 * host-lifecycle state into the player. Size and rotation flow from onVideoSizeChanged into fit(),
 * which scales and rotates the texture's transform so the picture letterboxes inside the view. The
 * player is built lazily for the first non-null source, and release() tears it down and stops the
 * progress tick.
 */
package com.dorvovik.carry.video

import android.content.Context
import android.content.ContextWrapper
import android.graphics.Matrix
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.view.TextureView
import android.widget.FrameLayout
import androidx.media3.common.AudioAttributes
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.VideoSize
import androidx.media3.datasource.HttpDataSource
import androidx.media3.exoplayer.ExoPlayer
import com.facebook.react.bridge.LifecycleEventListener
import com.facebook.react.bridge.ReactContext
import com.facebook.react.uimanager.UIManagerHelper
import java.io.File

/**
 * Video view that plays through ExoPlayer into a [android.view.TextureView],
 * fitting and rotating the picture with the texture's transform.
 */
class CarryVideoView(context: Context) : FrameLayout(context), Player.Listener {

  /// Mirror of every native event.
  var overheard: ((String, Map<String, Any?>) -> Unit)? = null

  /**
   * Starts true, so nothing plays until a commit arrives with paused set to false.
   */
  private var paused = true
  private var muted = false

  private val texture = TextureView(context).also {
    it.isOpaque = false
    addView(it, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
  }
  private val main = Handler(Looper.getMainLooper())

  private var player: ExoPlayer? = null
  private var source: String? = null
  /**
   * Holds a pending value only while sourceDirty is true; commit() moves it into source.
   */
  private var nextSource: String? = null
  private var sourceDirty = false

  // The decoded video size and the rotation the player leaves for us to
  // apply; the rotation is carried in the texture's matrix.
  private var videoWidth = 0
  private var videoHeight = 0
  /**
   * Normalized to 0..359 in onVideoSizeChanged; 90 or 270 swaps width and height for fitting and
   * for reporting.
   */
  private var videoRotation = 0

  private var saidFirstFrame = false
  /**
   * The last reported (width, height, duration); null means no ready event has gone out yet for
   * the current source, so the next ready state always reports.
   */
  private var saidReady: Triple<Double, Double, Double>? = null
  /**
   * Combined with paused in sync(), so backgrounding stops playback without changing the JS prop.
   */
  private var hostPaused = false

  /// Follows the host's pause and resume, and releases the player when the
  /// host is destroyed.
  private val lifecycle = object : LifecycleEventListener {
    override fun onHostResume() {
      hostPaused = false
      sync()
    }

    override fun onHostPause() {
      hostPaused = true
      sync()
    }

    override fun onHostDestroy() = release()
  }

  init {
    // If no ReactContext is found in the wrapper chain, host lifecycle is not followed.
    reactContextOf(context)?.addLifecycleEventListener(lifecycle)
  }

  // A JS prop can be null when it's cleared; an empty source is no source.
  fun setSource(value: String?) {
    val v = value?.takeIf { it.isNotEmpty() }
    // Compares against the pending value when there is one, so the last call in a transaction
    // wins: with source A, setting B and then A leaves A pending and dirty, and commit reloads A.
    if (v != (if (sourceDirty) nextSource else source)) {
      nextSource = v
      sourceDirty = true
    }
  }

  fun setPaused(value: Boolean) {
    // Only recorded here; the player sees it at the next commit() through sync().
    paused = value
  }

  fun setMuted(value: Boolean) {
    muted = value
  }

  /// Called from the manager's `onAfterUpdateTransaction`, the one point per
  /// commit where React has applied every prop. Loading here — rather than in
  /// the prop setter — keeps player configuration from depending on the order
  /// the props happen to be delivered in.
  fun commit() {
    if (sourceDirty) {
      sourceDirty = false
      source = nextSource
      // load() runs before sync(), so the new item is prepared before playWhenReady is set from
      // the current props.
      load()
    }
    sync()
  }

  fun seek(positionMs: Double) {
    val p = player ?: return
    // Fractions are truncated and negatives clamp to 0, so -5.7 seeks to 0 and 1234.9 to 1234.
    // Progress is reported at once instead of waiting for the next tick.
    p.seekTo(positionMs.toLong().coerceAtLeast(0L))
    sayProgress()
  }

  fun release() {
    main.removeCallbacks(tick)
    // Unregisters from the host, so a released view does not resume on the host's next resume.
    reactContextOf(context)?.removeLifecycleEventListener(lifecycle)

    player?.let {
      it.removeListener(this)
      it.clearVideoTextureView(texture)
      it.release()
    }
    // With the field cleared, sync, seek and progress return early; a later commit with a source
    // builds a fresh player through ensurePlayer().
    player = null
  }

  // MARK: - Loading

  private fun load() {
    // Per-source state is reset so the new item reports ready and first frame afresh, and fit()
    // returns to the identity transform until the new size arrives.
    saidReady = null
    saidFirstFrame = false
    videoWidth = 0
    videoHeight = 0
    videoRotation = 0
    fit()

    val current = source
    // A null source keeps the player but empties it, so a later source reuses the same instance.
    if (current == null) {
      player?.stop()
      player?.clearMediaItems()
      return
    }

    val p = ensurePlayer()
    p.setMediaItem(
      MediaItem.fromUri(
        if (current.startsWith("/")) Uri.fromFile(File(current)) else Uri.parse(current),
      ),
    )
    p.prepare()
  }

  private fun ensurePlayer(): ExoPlayer {
    player?.let { return it }

    val p = ExoPlayer.Builder(context).build()

    p.setVideoTextureView(texture)
    p.addListener(this)
    p.repeatMode = Player.REPEAT_MODE_OFF
    player = p
    return p
  }

  private fun sync() {
    val p = player ?: return
    // Playback needs the prop, the host and a source to all allow it.
    val shouldPlay = !paused && !hostPaused && source != null

    // The second argument handles audio focus only when unmuted, so a muted video leaves focus
    // with other apps.
    p.setAudioAttributes(MEDIA_AUDIO, !muted)
    p.volume = if (muted) 0f else 1f

    // Playing again after the end starts over from the beginning.
    if (shouldPlay && p.playbackState == Player.STATE_ENDED) p.seekTo(0)
    p.playWhenReady = shouldPlay
  }

  // MARK: - Geometry

  override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) = place()

  override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
    super.onSizeChanged(w, h, oldw, oldh)
    place()
  }

  /// The texture cannot letterbox itself, so force exact size and carry the
  /// whole fit in the matrix, rotation included.
  private fun place() {
    val w = width
    val h = height
    texture.measure(
      MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY),
      MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY),
    )
    // The texture is measured and laid out here at exactly the view's size, because this onLayout
    // replaces FrameLayout's own layout of its children.
    texture.layout(0, 0, w, h)
    fit()
  }

  private fun fit() {
    val w = width.toFloat()
    val h = height.toFloat()
    if (videoWidth <= 0 || videoHeight <= 0 || w <= 0 || h <= 0) {
      texture.setTransform(null) // identity
      return
    }

    val rotated = videoRotation % 180 != 0
    val effectiveW = (if (rotated) videoHeight else videoWidth).toFloat()
    val effectiveH = (if (rotated) videoWidth else videoHeight).toFloat()
    // Example: a 1000x1000 view and a 1920x1080 video give scale min(0.5208, 0.9259) = 0.5208, so
    // x scales by 1.0 and y by 0.5625, a full-width 562.5-high picture centered. A 90° video in a
    // 1080x1920 view has effective size 1080x1920, scale 1, x 1.778 and y 0.5625, and turning it
    // then fills the view.
    val scale = minOf(w / effectiveW, h / effectiveH)
    // The texture is view-sized, so its transform maps view-space to view-space.
    val matrix = Matrix().apply { setScale(videoWidth * scale / w, videoHeight * scale / h, w / 2, h / 2) }
    // Rotating after scaling, about the same center, turns the scaled frame in place.
    if (videoRotation != 0) matrix.postRotate(videoRotation.toFloat(), w / 2, h / 2)
    texture.setTransform(matrix)
  }

  // MARK: - Player.Listener

  override fun onPlaybackStateChanged(playbackState: Int) {
    // Other states send nothing.
    when (playbackState) {
      Player.STATE_READY -> {
        sayReady()
        sayProgress()
      }
      Player.STATE_ENDED -> {
        sayProgress()
        say(CarryVideoEvent.END, emptyMap())
      }
    }
  }

  override fun onIsPlayingChanged(isPlaying: Boolean) {
    // Removing before posting keeps at most one tick chain running.
    main.removeCallbacks(tick)
    if (isPlaying) {
      main.post(tick)
    } else {
      sayProgress()
    }
  }

  override fun onVideoSizeChanged(videoSize: VideoSize) {
    videoWidth = videoSize.width
    videoHeight = videoSize.height
    // The double modulo maps negatives into 0..359, so -90 becomes 270.
    videoRotation = ((videoSize.unappliedRotationDegrees % 360) + 360) % 360
    fit()
    // The size can arrive after STATE_READY, so ready is also tried here; sayReady drops repeats.
    sayReady()
  }

  override fun onRenderedFirstFrame() {
    // Fires once per loaded source, because load() resets the flag.
    if (saidFirstFrame || source == null) return
    saidFirstFrame = true
    say(CarryVideoEvent.FIRST_FRAME, emptyMap())
  }

  override fun onPlayerError(error: PlaybackException) {
    say(
      CarryVideoEvent.ERROR,
      mapOf(
        "code" to codeOf(error),
        "message" to (error.message ?: error.errorCodeName),
      ),
    )
  }

  // MARK: - Progress

  private val tick =
    object : Runnable {
      override fun run() {
        sayProgress()
        // Reschedules every PROGRESS_MS only while playing; onIsPlayingChanged restarts the chain.
        player?.takeIf { it.isPlaying }?.let { main.postDelayed(this, PROGRESS_MS) }
      }
    }

  private fun durationMs(): Double {
    val d = player?.duration ?: C.TIME_UNSET
    // An unknown or negative duration is reported as 0.
    return if (d == C.TIME_UNSET || d < 0) 0.0 else d.toDouble()
  }

  private fun sayReady() {
    val p = player ?: return
    // Before ready or ended, size and duration may not be settled, so nothing is reported.
    if (p.playbackState != Player.STATE_READY && p.playbackState != Player.STATE_ENDED) return

    val rotated = videoRotation % 180 != 0
    val reported =
      Triple(
        (if (rotated) videoHeight else videoWidth).toDouble(),
        (if (rotated) videoWidth else videoHeight).toDouble(),
        durationMs(),
      )
    // Report each distinct geometry only once.
    if (reported == saidReady) return
    saidReady = reported
    say(
      CarryVideoEvent.READY,
      mapOf("width" to reported.first, "height" to reported.second, "durationMs" to reported.third),
    )
  }

  private fun sayProgress() {
    val p = player ?: return
    // Stay silent while the player is idle.
    if (p.playbackState == Player.STATE_IDLE) return
    say(
      CarryVideoEvent.PROGRESS,
      mapOf("positionMs" to p.currentPosition.coerceAtLeast(0).toDouble(), "durationMs" to durationMs()),
    )
  }

  private fun say(name: String, payload: Map<String, Any?>) {
    // The listener runs first and still gets events when no ReactContext or dispatcher is
    // available.
    overheard?.invoke(name, payload)
    val reactContext = reactContextOf(context) ?: return
    UIManagerHelper.getEventDispatcher(reactContext)
      ?.dispatchEvent(CarryVideoEvent(UIManagerHelper.getSurfaceId(this), id, name, payload))
  }

  private fun reactContextOf(context: Context?): ReactContext? {
    var c = context
    while (c != null) {
      if (c is ReactContext) return c
      // A context that is not a wrapper ends the walk with null.
      c = (c as? ContextWrapper)?.baseContext
    }
    return null
  }

  companion object {
    /**
     * 250 ms gives four progress events per second during playback.
     */
    const val PROGRESS_MS = 250L

    /// Declared as media playback of movie content.
    private val MEDIA_AUDIO =
      AudioAttributes
        .Builder()
        .setUsage(C.USAGE_MEDIA)
        .setContentType(C.AUDIO_CONTENT_TYPE_MOVIE)
        .build()

    /// Maps the HTTP status in the cause chain, or a missing file, to a short
    /// code: "expired", "missing" or "failed".
    fun codeOf(error: PlaybackException): String {
      // The first HTTP status in the cause chain decides: 403 gives "expired", 404 "missing", 500
      // "failed".
      var cause: Throwable? = error.cause
      while (cause != null) {
        if (cause is HttpDataSource.InvalidResponseCodeException) {
          return when (cause.responseCode) {
            403 -> "expired"
            404 -> "missing"
            else -> "failed"
          }
        }
        cause = cause.cause
      }
      // Without an HTTP status, only the file-not-found IO code maps to "missing".
      return if (error.errorCode == PlaybackException.ERROR_CODE_IO_FILE_NOT_FOUND) {
        "missing"
      } else {
        "failed"
      }
    }
  }
}
