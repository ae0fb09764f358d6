/*
 * Stands for JS in the tests: a React host (the stand-in's ReactHostImpl) over the given packages,
 * on a started MainActivity. It records every event and emitted name that reaches JS, calls
 * modules by name, and mounts components by name into the activity's root view, as JS would.
 */
package com.dorvovik.carry

import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import com.facebook.react.ReactPackage
import com.facebook.react.bridge.JavaOnlyArray
import com.facebook.react.bridge.JavaOnlyMap
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.fabric.FabricUIManager
import com.facebook.react.runtime.ReactHostImpl
import com.facebook.react.uimanager.ThemedReactContext
import com.facebook.react.uimanager.events.Event
import org.robolectric.Robolectric
import org.robolectric.shadows.ShadowLooper

class ReactTestHost(vararg packages: ReactPackage) {
  val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
  val activity: MainActivity = controller.get()
  val host = ReactHostImpl(activity.application, packages.toList())
  val context = host.currentReactContext as ReactApplicationContext
  val uiManager = context.fabricUIManager as FabricUIManager

  /** What reached JS, in order: an emitted name with its payload, or a view event with its Event. */
  val events = mutableListOf<Pair<String, Any?>>()

  init {
    context.setJSEventListener { name, payload -> events += name to payload }
    host.onHostResume(activity)
  }

  @Suppress("UNCHECKED_CAST")
  fun <T : NativeModule> module(name: String): T = host.getNativeModule(name) as T

  /** Mounts the component with its first props, filling the root view. */
  fun mount(component: String, props: Map<String, Any?> = emptyMap()): View {
    val themed = ThemedReactContext(context, activity, 1)
    val view = uiManager.createView(component, themed, js(props))
    activity.reactActivityDelegate.reactRootView!!.addView(view, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
    idle()
    return view
  }

  fun update(view: View, props: Map<String, Any?>) {
    uiManager.updateProps(view.id, js(props))
    idle()
  }

  fun command(view: View, name: String, vararg args: Any?) {
    uiManager.dispatchCommand(view.id, name, array(args.toList()))
    idle()
  }

  /** The data of each view event of that name, in order. */
  fun viewEvents(name: String): List<Map<String, Any?>> =
    events.filter { it.first == name }.mapNotNull { (it.second as? Event<*>)?.data?.toHashMap() }

  fun idle() = ShadowLooper.idleMainLooper()

  /** A promise JS waits on, and what the module settled it with. */
  class Awaited : Promise {
    var settled = false
    var value: Any? = null
    var error: String? = null

    override fun resolve(value: Any?) { this.value = value; settled = true }
    override fun reject(code: String, message: String?) { error = code; settled = true }
    override fun reject(code: String, message: String?, throwable: Throwable?) { error = code; settled = true }
  }

  companion object {
    /** A JS object: numbers become doubles, lists arrays and maps objects. */
    fun js(values: Map<String, Any?>): JavaOnlyMap = JavaOnlyMap().apply {
      values.forEach { (key, value) ->
        when (value) {
          null -> putNull(key)
          is Boolean -> putBoolean(key, value)
          is Number -> putDouble(key, value.toDouble())
          is String -> putString(key, value)
          is List<*> -> putArray(key, array(value))
          is Map<*, *> -> @Suppress("UNCHECKED_CAST") putMap(key, js(value as Map<String, Any?>))
          else -> error("not a JS value: $value")
        }
      }
    }

    fun array(values: List<Any?>): JavaOnlyArray = JavaOnlyArray().apply {
      values.forEach { value ->
        when (value) {
          null -> pushNull()
          is Boolean -> pushBoolean(value)
          is Number -> pushDouble(value.toDouble())
          is String -> pushString(value)
          is List<*> -> pushArray(array(value))
          is Map<*, *> -> @Suppress("UNCHECKED_CAST") pushMap(js(value as Map<String, Any?>))
          else -> error("not a JS value: $value")
        }
      }
    }
  }
}
