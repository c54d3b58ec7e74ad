/*
 * Native module, exposed to JS as LessonContentBridge, that opens LessonContentActivity for
 * lessons or an analytics test page, handles analytics consent, and measures or clears the
 * lesson_content folder under app files. Each React method settles its Promise, rejecting with a
 * code when there is no current activity or a file step fails. The companion keeps the last
 * constructed React context in a static field, so native code without a module instance, such as
 * LessonAnalytics, can emit device events to JS; emits made before any module exists are dropped.
 */
package com.wellara.medskill

import android.content.Intent
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.WritableMap
import com.facebook.react.modules.core.DeviceEventManagerModule
import java.io.File

class LessonContentBridgeModule(reactContext: ReactApplicationContext) :
  ReactContextBaseJavaModule(reactContext) {

  /**
   * Each construction overwrites the shared static context, so the companion emitters target the
   * most recently created React context.
   */
  init {
    reactContextRef = reactContext
  }

  override fun getName(): String = "LessonContentBridge"

  @ReactMethod
  fun hasAnalyticsConsent(promise: Promise) {
    promise.resolve(LessonAnalytics.hasConsent(reactApplicationContext))
  }

  @ReactMethod
  fun grantAnalyticsConsent(promise: Promise) {
    // Consent storage and SDK init run on the UI queue thread; the promise settles there,
    // rejecting with the thrown exception if init fails.
    reactApplicationContext.runOnUiQueueThread {
      try {
        LessonAnalytics.grantConsent(reactApplicationContext)
        promise.resolve(true)
      } catch (error: Exception) {
        promise.reject("ANALYTICS_INIT_FAILED", error)
      }
    }
  }

  @ReactMethod
  fun openAnalyticsTest(html: String, promise: Promise) {
    val activity = currentActivity
    if (activity == null) {
      promise.reject("NO_ACTIVITY", "当前没有可用页面")
      return
    }
    val intent = Intent(activity, LessonContentActivity::class.java).apply {
      putExtra("contentType", "analytics_test")
      putExtra("testHtml", html)
      putExtra("lessonId", "analytics_test")
      putExtra("contentVersion", "test_v1")
    }
    activity.startActivity(intent)
    promise.resolve(true)
  }

  @ReactMethod
  fun openLesson(payload: ReadableMap, promise: Promise) {
    val activity = currentActivity
    if (activity == null) {
      promise.reject("NO_ACTIVITY", "当前没有可用的 Android Activity")
      return
    }
    val intent = Intent(activity, LessonContentActivity::class.java).apply {
      putExtra("lessonId", payload.getString("lessonId") ?: "")
      putExtra("title", payload.getString("title") ?: "课节内容")
      putExtra("contentType", payload.getString("contentType") ?: "none")
      putExtra("contentUrl", payload.getString("contentUrl") ?: "")
      putExtra("contentEntry", payload.getString("contentEntry") ?: "")
      putExtra("contentVersion", payload.getString("contentVersion") ?: "")
      putExtra("apiBaseUrl", payload.getString("apiBaseUrl") ?: "")
      putExtra("authToken", payload.getString("authToken") ?: "")
      putExtra(
        "progressPath",
        if (payload.hasKey("progressPath") && !payload.isNull("progressPath")) {
          payload.getString("progressPath")
        } else {
          ""
        }
      )
      putExtra(
        "examAttemptsPath",
        if (payload.hasKey("examAttemptsPath") && !payload.isNull("examAttemptsPath")) {
          payload.getString("examAttemptsPath")
        } else {
          ""
        }
      )
      putExtra(
        "resourceKey",
        if (payload.hasKey("resourceKey") && !payload.isNull("resourceKey")) {
          payload.getString("resourceKey")
        } else {
          ""
        }
      )
      putExtra(
        "resourceKind",
        if (payload.hasKey("resourceKind") && !payload.isNull("resourceKind")) {
          payload.getString("resourceKind")
        } else {
          "course"
        }
      )
    }
    activity.startActivity(intent)
    promise.resolve(true)
  }

  @ReactMethod
  fun getWebZipCacheSize(promise: Promise) {
    try {
      promise.resolve(directorySize(webZipCacheRoot()))
    } catch (error: Exception) {
      promise.reject("CACHE_SIZE_FAILED", error.message ?: "缓存大小读取失败", error)
    }
  }

  @ReactMethod
  fun clearWebZipCache(promise: Promise) {
    try {
      val root = webZipCacheRoot()
      // An absent folder counts as cleared; otherwise the promise resolves only when
      // deleteRecursively reports that everything was removed.
      if (!root.exists() || root.deleteRecursively()) {
        promise.resolve(true)
      } else {
        promise.reject("CACHE_CLEAR_FAILED", "缓存清理失败")
      }
    } catch (error: Exception) {
      promise.reject("CACHE_CLEAR_FAILED", error.message ?: "缓存清理失败", error)
    }
  }

  private fun webZipCacheRoot(): File = File(reactApplicationContext.filesDir, "lesson_content")

  /**
   * Recurses through directories summing file lengths; a directory whose listing returns null adds
   * 0.
   */
  private fun directorySize(file: File): Double {
    if (!file.exists()) return 0.0
    if (file.isFile) return file.length().toDouble()
    return file.listFiles()?.sumOf { directorySize(it) } ?: 0.0
  }

  /**
   * No-op methods that answer the JS side's listener registration calls; the companion emits
   * through the static context regardless.
   */
  @ReactMethod
  fun addListener(eventName: String) {
  }

  @ReactMethod
  fun removeListeners(count: Int) {
  }

  companion object {
    /**
     * Read by every emitter below; while null, each emit is skipped.
     */
    private var reactContextRef: ReactApplicationContext? = null

    /**
     * Tells JS the lesson page closed; the event carries no payload.
     */
    fun emitLessonClosed() {
      reactContextRef
        ?.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
        ?.emit("LessonContentClosed", null)
    }

    fun emitAnalyticsDiagnostic(
      name: String,
      attributes: Map<String, String>,
      accepted: Boolean
    ) {
      // Only events from the analytics test page are forwarded, with their name, attributes and
      // whether LessonAnalytics accepted them.
      if (attributes["lesson_id"] != "analytics_test") return
      val payload: WritableMap = Arguments.createMap()
      payload.putString("eventName", name)
      payload.putMap("attributes", Arguments.makeNativeMap(attributes))
      payload.putBoolean("accepted", accepted)
      reactContextRef
        ?.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
        ?.emit("LessonAnalyticsDiagnostic", payload)
    }

    /**
     * Emits LessonContentCompleted with the lesson id, the resource kind (course unless given) and
     * the raw response text.
     */
    fun emitLessonCompleted(
      lessonId: String,
      responseText: String,
      resourceKind: String = "course"
    ) {
      val payload: WritableMap = Arguments.createMap()
      payload.putString("lessonId", lessonId)
      payload.putString("resourceKind", resourceKind)
      payload.putString("responseText", responseText)
      reactContextRef
        ?.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
        ?.emit("LessonContentCompleted", payload)
    }
  }
}
