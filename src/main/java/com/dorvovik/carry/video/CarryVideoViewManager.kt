/*
 * Registers CarryVideoView with React Native as a view manager, passing the source, paused and
 * muted props and the seek command to the view through the generated delegate. After each prop
 * transaction it calls commit() so the view applies all props together, and it releases the player
 * when React drops the view.
 */
package com.dorvovik.carry.video

import com.facebook.react.module.annotations.ReactModule
import com.facebook.react.uimanager.SimpleViewManager
import com.facebook.react.uimanager.ThemedReactContext
import com.facebook.react.uimanager.ViewManagerDelegate
import com.facebook.react.uimanager.annotations.ReactProp
import com.facebook.react.viewmanagers.CarryVideoViewManagerDelegate
import com.facebook.react.viewmanagers.CarryVideoViewManagerInterface

@ReactModule(name = CarryVideoViewManager.NAME)
class CarryVideoViewManager :
  SimpleViewManager<CarryVideoView>(),
  CarryVideoViewManagerInterface<CarryVideoView> {

  /**
   * The generated delegate routes incoming props and commands to the setters and seek below.
   */
  private val delegate: ViewManagerDelegate<CarryVideoView> = CarryVideoViewManagerDelegate(this)

  override fun getDelegate(): ViewManagerDelegate<CarryVideoView> = delegate

  override fun getName(): String = NAME

  override fun createViewInstance(context: ThemedReactContext): CarryVideoView = CarryVideoView(context)

  // All props are in. This is the settled point — see CarryVideoView.commit().
  override fun onAfterUpdateTransaction(view: CarryVideoView) {
    super.onAfterUpdateTransaction(view)
    // super runs first, then commit, so every prop of the transaction is set before any loading.
    view.commit()
  }

  override fun onDropViewInstance(view: CarryVideoView) {
    // Frees the player, stops the progress tick and unregisters the lifecycle listener, so a
    // dropped view holds no decoder.
    view.release()
    super.onDropViewInstance(view)
  }

  /**
   * Exposes the event names in CarryVideoEvent as direct events, matching the names the view
   * dispatches.
   */
  override fun getExportedCustomDirectEventTypeConstants(): Map<String, Any> =
    CarryVideoEvent.REGISTRATIONS

  @ReactProp(name = "source")
  override fun setSource(view: CarryVideoView, value: String?) {
    view.setSource(value)
  }

  @ReactProp(name = "paused")
  override fun setPaused(view: CarryVideoView, value: Boolean) {
    view.setPaused(value)
  }

  @ReactProp(name = "muted")
  override fun setMuted(view: CarryVideoView, value: Boolean) {
    view.setMuted(value)
  }

  override fun seek(view: CarryVideoView, positionMs: Double) {
    view.seek(positionMs)
  }

  companion object {
    const val NAME = "CarryVideoView"
  }
}
