/*
 * The start: runs the app under Robolectric as Android would, then does React Native's part for
 * the missing JS from a session file (-Dsession=path): it mounts components by name with props
 * through the app's own packages, updates them, sends view commands, calls module methods, plays
 * Pulsar presets by name, sends the main screen new intents and drives the theme transition, and
 * prints every event, emitted name and result as one JSON line each. Last, it saves a PNG of the
 * window. What a previous run of the app would have left, the database from the shipped schema
 * with the session's rows, is in place before the app starts. The README says how to write a
 * session.
 */
package com.dorvovik.carry.start

import android.Manifest
import android.content.ContentValues
import android.content.ContextWrapper
import android.content.Intent
import android.database.sqlite.SQLiteCompatibilityWalFlags
import android.database.sqlite.SQLiteDatabase
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import com.dorvovik.carry.MainActivity
import com.dorvovik.carry.MainApplication
import com.facebook.react.bridge.JavaOnlyArray
import com.facebook.react.bridge.JavaOnlyMap
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReadableArray
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.fabric.FabricUIManager
import com.facebook.react.uimanager.ThemedReactContext
import com.facebook.react.uimanager.events.Event
import com.margelo.nitro.nitrothemetransition.HybridThemeTransition
import com.margelo.nitro.nitrothemetransition.ThemeTransitionBlurStyle
import com.margelo.nitro.nitrothemetransition.ThemeTransitionDirection
import com.margelo.nitro.nitrothemetransition.ThemeTransitionKind
import com.margelo.nitro.nitrothemetransition.ThemeTransitionOptions
import com.margelo.nitro.nitrothemetransition.ThemeTransitionShape
import com.swmansion.pulsar.Pulsar
import com.zoontek.rnbootsplash.RNBootSplash
import java.io.File
import java.util.concurrent.TimeUnit
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.annotation.experimental.LazyApplication
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowContextWrapper
import org.robolectric.shadows.ShadowInstrumentation
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp", application = MainApplication::class)
@LazyApplication(LazyApplication.LazyLoad.ON)
class StartSession {

  @Test
  fun run() {
    val session = JSONObject(File(System.getProperty("session") ?: "src/start/sample-session.json").readText())
    // Frames come every 16 ms, as on a phone.
    ShadowChoreographer.setPaused(true)
    // SQLite's first open reads its flags from the app's settings, which would start the app before
    // its last run's database is in place: the settings hold none.
    SQLiteCompatibilityWalFlags.init(null)
    val dataDir = RuntimeEnvironment.getTempDirectory().createIfNotExists("com.dorvovik.carry-dataDir").toFile()
    lastRun(File(dataDir, "databases/carryMain.sqlite"), session.optJSONObject("database") ?: JSONObject())
    // Installing the app grants the manifest's normal permissions.
    Shadow.extract<ShadowContextWrapper>(ContextWrapper(ShadowInstrumentation.getInstrumentation().context))
      .grantPermissions(Manifest.permission.VIBRATE, Manifest.permission.INTERNET, Manifest.permission.RECEIVE_BOOT_COMPLETED)

    // Android starts the app, then its main screen.
    val app = RuntimeEnvironment.getApplication() as MainApplication
    val react = app.reactHost.currentReactContext as ReactApplicationContext
    react.setJSEventListener { name, payload -> say("event" to name, "payload" to js(payload)) }
    val controller = Robolectric.buildActivity(MainActivity::class.java, intent(app, session.optJSONObject("launch")))
    val activity = controller.setup().get()
    // JS reads the launch's link as Linking's initial URL.
    say("initialURL" to activity.intent.data?.toString())
    frames(1)
    // JS hides the splash once the app has mounted.
    RNBootSplash.hide(activity)

    val ui = react.fabricUIManager as FabricUIManager
    val root = activity.reactActivityDelegate.reactRootView!!
    val views = mutableMapOf<String, View>()
    val steps = session.optJSONArray("steps") ?: JSONArray()
    for (i in 0 until steps.length()) {
      val step = steps.getJSONObject(i)
      when {
        step.has("mount") -> {
          val name = step.getString("mount")
          val view = ui.createView(name, ThemedReactContext(react, activity, 1), map(step.optJSONObject("props") ?: JSONObject()))
          val height = step.optInt("height", -1)
          root.addView(view, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
            if (height < 0) ViewGroup.LayoutParams.MATCH_PARENT else (height * activity.resources.displayMetrics.density).toInt()).apply {
            topMargin = (step.optInt("top") * activity.resources.displayMetrics.density).toInt()
          })
          views[step.optString("as", name)] = view
        }
        step.has("update") -> ui.updateProps(views.getValue(step.getString("update")).id, map(step.getJSONObject("props")))
        step.has("command") -> ui.dispatchCommand(views.getValue(step.getString("command")).id, step.getString("name"),
          array(step.optJSONArray("args") ?: JSONArray()))
        step.has("call") -> call(app, step.getString("call"), step.optJSONArray("args") ?: JSONArray())
        step.has("pulsar") -> Pulsar(activity).getPresets().getByName(step.getString("pulsar"))?.play()
          ?: say("pulsar" to step.getString("pulsar"), "error" to "no preset has that name")
        step.has("intent") -> controller.newIntent(intent(app, step.getJSONObject("intent")))
        step.has("transition") -> transition(app, activity, step.getJSONObject("transition"))
      }
      frames(1 + step.optInt("waitMs") / 16)
    }

    val decor = activity.window.decorView
    val picture = Bitmap.createBitmap(decor.width, decor.height, Bitmap.Config.ARGB_8888)
    decor.draw(Canvas(picture))
    val png = File(session.optString("png", "target/start.png")).apply { parentFile?.mkdirs() }
    png.outputStream().use { picture.compress(Bitmap.CompressFormat.PNG, 100, it) }
    say("png" to png.path)
  }

  /** An intent to the main screen with its extras as strings, as a launch or a push's tap sends it. */
  private fun intent(app: MainApplication, extras: JSONObject?) = Intent(app, MainActivity::class.java).setAction(Intent.ACTION_MAIN)
    .apply { extras?.keys()?.forEach { putExtra(it, extras.getString(it)) } }

  /** The database as JS left it: the shipped schema, with the session's rows by table. */
  private fun lastRun(file: File, tables: JSONObject) {
    file.parentFile!!.mkdirs()
    SQLiteDatabase.openOrCreateDatabase(file, null).use { db ->
      File("src/main/sql/carryMain.sql").readText().split(';').filter { it.isNotBlank() }.forEach(db::execSQL)
      for (table in tables.keys()) {
        val rows = tables.getJSONArray(table)
        for (i in 0 until rows.length()) {
          val row = rows.getJSONObject(i)
          db.insertOrThrow(table, null, ContentValues().apply {
            row.keys().forEach { key ->
              when (val value = row.get(key)) {
                JSONObject.NULL -> putNull(key)
                is Boolean -> put(key, if (value) 1 else 0)
                is Number -> put(key, value.toLong())
                else -> put(key, value.toString())
              }
            }
          })
        }
      }
    }
  }

  /** Calls "Module.method" as JS would: each argument as its parameter's type, a Promise last. */
  private fun call(app: MainApplication, target: String, args: JSONArray) {
    val (moduleName, methodName) = target.split('.', limit = 2)
    val module = app.reactHost.getNativeModule(moduleName) ?: error("no module $moduleName")
    val method = module.javaClass.methods.first { m ->
      m.name == methodName && (m.parameterCount == args.length() ||
        (m.parameterCount == args.length() + 1 && m.parameterTypes.last() == Promise::class.java))
    }
    val values = method.parameterTypes.mapIndexed { i, type ->
      when (type) {
        Promise::class.java -> printingPromise(target)
        java.lang.Double.TYPE -> args.getDouble(i)
        java.lang.Boolean.TYPE -> args.getBoolean(i)
        ReadableArray::class.java -> array(args.getJSONArray(i))
        ReadableMap::class.java -> map(args.getJSONObject(i))
        else -> if (args.isNull(i)) null else args.getString(i)
      }
    }
    val result = method.invoke(module, *values.toTypedArray())
    if (method.returnType != Void.TYPE) say("result" to target, "value" to js(result))
  }

  private fun printingPromise(target: String) = object : Promise {
    override fun resolve(value: Any?) = say("result" to target, "value" to js(value))
    override fun reject(code: String, message: String?) = say("result" to target, "error" to code, "message" to message)
    override fun reject(code: String, message: String?, throwable: Throwable?) = reject(code, message)
  }

  /** begin, then the app's background changes under the picture, then commit with the options. */
  private fun transition(app: MainApplication, activity: MainActivity, options: JSONObject) {
    // JS installs Nitro first, through its module, before it creates a hybrid object.
    app.reactHost.getNativeModule("NitroModules")
    val transition = HybridThemeTransition()
    say("result" to "ThemeTransition.begin", "value" to transition.begin())
    activity.window.setBackgroundDrawable(android.graphics.drawable.ColorDrawable(Color.parseColor(options.optString("background", "#202124"))))
    transition.commit(ThemeTransitionOptions(
      ThemeTransitionKind.valueOf(options.optString("kind", "FADE")), options.optDouble("durationMs", 300.0),
      options.optDouble("originX", 0.5), options.optDouble("originY", 0.5), options.optDouble("settleFrames", 1.0),
      ThemeTransitionDirection.valueOf(options.optString("direction", "TOP")), options.optDouble("angleDeg", 0.0),
      ThemeTransitionShape.valueOf(options.optString("shape", "CIRCLE")),
      ThemeTransitionBlurStyle.valueOf(options.optString("blurStyle", "UNIFORM")), options.optDouble("bands", 6.0), DoubleArray(0),
    )).then { say("result" to "ThemeTransition.commit", "value" to "settled") }
  }

  // The player and other threads of the app get real time too.
  private fun frames(count: Int) = repeat(count) { ShadowLooper.idleMainLooper(16, TimeUnit.MILLISECONDS); Thread.sleep(5) }

  private fun say(vararg fields: Pair<String, Any?>) =
    println(JSONObject().apply { fields.forEach { (key, value) -> put(key, value ?: JSONObject.NULL) } })

  /** A value as JS sees it, in JSON: a view event as its view's tag and data. */
  private fun js(value: Any?): Any? = when (value) {
    is Event<*> -> JSONObject().put("view", value.viewTag).put("data", js(value.data))
    is ReadableMap -> JSONObject(value.toHashMap())
    is ReadableArray -> JSONArray(value.toArrayList())
    else -> value
  }

  private fun map(o: JSONObject): JavaOnlyMap = JavaOnlyMap().apply {
    o.keys().forEach { key ->
      when (val v = o.get(key)) {
        JSONObject.NULL -> putNull(key)
        is Boolean -> putBoolean(key, v)
        is Number -> putDouble(key, v.toDouble())
        is JSONObject -> putMap(key, map(v))
        is JSONArray -> putArray(key, array(v))
        else -> putString(key, v.toString())
      }
    }
  }

  private fun array(a: JSONArray): JavaOnlyArray = JavaOnlyArray().apply {
    for (i in 0 until a.length()) {
      when (val v = a.get(i)) {
        JSONObject.NULL -> pushNull()
        is Boolean -> pushBoolean(v)
        is Number -> pushDouble(v.toDouble())
        is JSONObject -> pushMap(map(v))
        is JSONArray -> pushArray(array(v))
        else -> pushString(v.toString())
      }
    }
  }
}
