/*
 * Exposes CarryYearView to React Native as NativeYearView. The generated delegate routes each prop
 * to the matching override here, and each override calls a setter on the view. After a batch of
 * props, onAfterUpdateTransaction calls commit once. The manager also publishes the month-press
 * event registration so that topMonthPress reaches the onMonthPress prop.
 */
package com.dorvovik.carry.yearview

import com.facebook.react.bridge.ReadableArray
import com.facebook.react.bridge.ReadableType
import com.facebook.react.module.annotations.ReactModule
import com.facebook.react.uimanager.SimpleViewManager
import com.facebook.react.uimanager.ThemedReactContext
import com.facebook.react.uimanager.ViewManagerDelegate
import com.facebook.react.uimanager.annotations.ReactProp
import com.facebook.react.viewmanagers.NativeYearViewManagerDelegate
import com.facebook.react.viewmanagers.NativeYearViewManagerInterface

@ReactModule(name = CarryYearViewManager.NAME)
class CarryYearViewManager : SimpleViewManager<CarryYearView>(), NativeYearViewManagerInterface<CarryYearView> {
  /**
   * The generated delegate calls the NativeYearViewManagerInterface setters below when props
   * arrive.
   */
  private val mDelegate: ViewManagerDelegate<CarryYearView> = NativeYearViewManagerDelegate(this)

  override fun getDelegate(): ViewManagerDelegate<CarryYearView> = mDelegate

  override fun getName(): String = NAME

  override fun createViewInstance(context: ThemedReactContext): CarryYearView = CarryYearView(context)

  /**
   * Without this map the topMonthPress events sent by the view would have no JS prop to reach.
   */
  override fun getExportedCustomDirectEventTypeConstants(): Map<String, Any> =
      CarryYearViewEvent.REGISTRATIONS

  /** Applies the batched prop updates at once. */
  override fun onAfterUpdateTransaction(view: CarryYearView) {
    super.onAfterUpdateTransaction(view)
    // Called after super, so every setter in the batch has already run before the view commits.
    view.commit()
  }

  @ReactProp(name = "year")
  override fun setYear(view: CarryYearView, value: Int) = view.setYear(value)

  @ReactProp(name = "todayTimestamp")
  override fun setTodayTimestamp(view: CarryYearView, value: Double) = view.setTodayTimestamp(value)

  @ReactProp(name = "highlightCurrentMonth")
  override fun setHighlightCurrentMonth(view: CarryYearView, value: Boolean) =
      view.setHighlightCurrentMonth(value)

  @ReactProp(name = "highlightCurrentDay")
  override fun setHighlightCurrentDay(view: CarryYearView, value: Boolean) =
      view.setHighlightCurrentDay(value)

  @ReactProp(name = "dayTextColor")
  override fun setDayTextColor(view: CarryYearView, value: String?) = view.setDayInk(value)

  @ReactProp(name = "todayTextColor")
  override fun setTodayTextColor(view: CarryYearView, value: String?) = view.setTodayInk(value)

  @ReactProp(name = "todayBackgroundColor")
  override fun setTodayBackgroundColor(view: CarryYearView, value: String?) =
      view.setTodayFill(value)

  @ReactProp(name = "currentMonthTextColor")
  override fun setCurrentMonthTextColor(view: CarryYearView, value: String?) =
      view.setCurrentMonthInk(value)

  @ReactProp(name = "firstDayOfWeek")
  override fun setFirstDayOfWeek(view: CarryYearView, value: Int) = view.setFirstDayOfWeek(value)

  /**
   * Entries that are not strings, or that read as null, become empty strings so that the indices
   * stay aligned; a null array passes null through.
   */
  @ReactProp(name = "monthNames")
  override fun setMonthNames(view: CarryYearView, value: ReadableArray?) =
      view.setMonthNames(
          value?.let { array ->
            (0 until array.size()).map { index ->
              if (array.getType(index) == ReadableType.String) array.getString(index) ?: "" else ""
            }
          })

  /**
   * Converted the same way as monthNames: non-strings become empty strings and a null array stays
   * null.
   */
  @ReactProp(name = "monthLabels")
  override fun setMonthLabels(view: CarryYearView, value: ReadableArray?) =
      view.setMonthLabels(
          value?.let { array ->
            (0 until array.size()).map { index ->
              if (array.getType(index) == ReadableType.String) array.getString(index) ?: "" else ""
            }
          })

  companion object {
    const val NAME = "NativeYearView"
  }
}
