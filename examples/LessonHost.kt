package com.wellara.medskill

import android.app.Activity
import android.media.MediaPlayer
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.TextView
import android.widget.VideoView
import com.facebook.react.ReactApplication
import com.facebook.react.bridge.JavaOnlyMap
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.PromiseImpl
import com.facebook.react.bridge.ReactMethod
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowToast

/**
 * Plays, under Robolectric, the parts that can't run here: the JS app (LessonContentBridge calls),
 * a lesson page's script (its SimulationApp interface), the device (player events, back) and
 * Android (creating the activities that the app starts). Used by the example and the tests.
 */
class LessonHost {
  val main: ActivityController<MainActivity> = Robolectric.buildActivity(MainActivity::class.java).setup()
  val reactContext = (RuntimeEnvironment.getApplication() as ReactApplication).reactNativeHost.reactApplicationContext
  val module = reactContext.getNativeModule("LessonContentBridge") as LessonContentBridgeModule
  var lesson: ActivityController<Activity>? = null
  private val openActivity: Activity get() = (lesson ?: main).get()
  private var toastCount = ShadowToast.shownToastCount()

  /** Calls a @ReactMethod as the JS app would; returns what its promise settled with. */
  fun call(method: String, vararg args: Any?): String? {
    val target = module.javaClass.methods.single { it.name == method && it.isAnnotationPresent(ReactMethod::class.java) }
    val promise = PromiseImpl()
    val values = args.map { if (it is JSONObject) JavaOnlyMap(it) else it }.toMutableList()
    if (target.parameterTypes.last() == Promise::class.java) values += promise
    target.invoke(module, *values.toTypedArray())
    settle()
    return promise.result
  }

  /** Calls the open lesson page's SimulationApp interface as the page's script would. */
  fun page(method: String, vararg args: Any?) {
    val bridge = shadowOf(view<WebView>()).getJavascriptInterface("SimulationApp")
    bridge.javaClass.methods.single { it.name == method }.invoke(bridge, *args)
    settle()
  }

  /** The player's side of the open video lesson: "prepared" (with its duration), "completed" or "error". */
  fun video(event: String, durationMillis: Int = 0) {
    val player = shadowOf(view<VideoView>())
    when (event) {
      "prepared" -> {
        player.setDuration(durationMillis)
        player.onPreparedListener.onPrepared(MediaPlayer())
      }
      "completed" -> player.onCompletionListener.onCompletion(null)
      "error" -> player.onErrorListener.onError(null, 1, 0)
    }
    settle()
  }

  fun back() {
    openActivity.onBackPressed()
    settle()
  }

  /** Runs the main looper once the lesson's own threads have ended, then starts and ends activities as Android would. */
  @Suppress("UNCHECKED_CAST")
  fun settle() {
    val looper = shadowOf(Looper.getMainLooper())
    while (true) {
      while (lessonThreadRunning()) Thread.sleep(10)
      looper.idle()
      if (lessonThreadRunning()) continue
      val started = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
      if (started != null) {
        lesson = Robolectric.buildActivity(Class.forName(started.component!!.className) as Class<Activity>, started).setup()
      } else if (lesson?.get()?.isFinishing == true) {
        lesson!!.pause().stop().destroy()
        lesson = null
      } else {
        return
      }
    }
  }

  // A lesson thread that has only just started has no frames of its own yet.
  private fun lessonThreadRunning() = Thread.getAllStackTraces().any { (thread, stack) ->
    thread != Thread.currentThread() && (thread.name.startsWith("Thread-") && stack.all { it.className == "java.lang.Thread" } ||
      stack.any { it.className.startsWith(LessonContentActivity::class.java.name) })
  }

  inline fun <reified T : View> view(): T? = views().filterIsInstance<T>().firstOrNull()

  /** The shown views of the open screen, in layout order. */
  fun views(root: View = openActivity.window.decorView): List<View> =
    if (root.visibility != View.VISIBLE) emptyList()
    else listOf(root) + ((root as? ViewGroup)?.let { group -> (0 until group.childCount).flatMap { views(group.getChildAt(it)) } } ?: emptyList())

  /** The open screen: its class, the texts it shows, and the WebView's URL if there is one. */
  fun screen(): String {
    val texts = views().filterIsInstance<TextView>().map { it.text.toString() }.filter { it.isNotEmpty() }
    val url = view<WebView>()?.let { " " + shadowOf(it).lastLoadedUrl }.orEmpty()
    return openActivity.javaClass.simpleName + " " + texts + url
  }

  /** The payloads of the events sent to JS under that name. */
  fun events(name: String): List<JSONObject> =
    reactContext.jsEvents.filter { it.startsWith("$name ") }.map { JSONObject(it.substringAfter(' ')) }

  /** The text of the latest toast, when one was shown since the last call. */
  fun newToast(): String? {
    if (ShadowToast.shownToastCount() == toastCount) return null
    toastCount = ShadowToast.shownToastCount()
    return ShadowToast.getTextOfLatestToast()
  }
}
