/*
 * Checks the methods JS calls on the bridge module. Each call goes through LessonHost.call, which
 * invokes the @ReactMethod by reflection and returns the promise's outcome as text such as
 * "resolve true" or "reject CODE message". Every test method gets its own LessonHost, so the main
 * activity is already set up and resumed before the first assertion.
 */
package com.wellara.medskill

import androidx.lifecycle.Lifecycle
import com.swmansion.rnscreens.fragment.restoration.RNScreensFragmentFactory
import java.io.File
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class BridgeModuleTest {
  private val host = LessonHost()

  @Test
  fun appStartRegistersTheBridgeAndResumesTheReactActivity() {
    val activity = host.main.get()
    assertEquals(Lifecycle.State.RESUMED, activity.lifecycle.currentState)
    assertEquals(R.style.AppTheme, activity.themeResId)
    assertTrue(activity.supportFragmentManager.fragmentFactory is RNScreensFragmentFactory)
    assertEquals("SimulationApp", activity.reactActivityDelegate.mainComponentName)
    // The context learns the activity from onHostResume, which the resumed ReactActivity calls;
    // openLesson needs it to start the lesson.
    assertEquals(activity, host.reactContext.currentActivity)
    // This static call reaches JS through the host's shared context. The expected log shows it as
    // the only event since launch, with null printed for the missing payload.
    LessonContentBridgeModule.emitLessonClosed()
    assertEquals(listOf("LessonContentClosed null"), host.reactContext.jsEvents)
  }

  @Test
  fun consentIsFalseUntilGrantedThenStored() {
    // The first check must run before any grant so it sees the stored default; the third shows the
    // grant was kept.
    assertEquals("resolve false", host.call("hasAnalyticsConsent"))
    assertEquals("resolve true", host.call("grantAnalyticsConsent"))
    assertEquals("resolve true", host.call("hasAnalyticsConsent"))
  }

  @Test
  fun openLessonPassesThePayloadWithDefaults() {
    val payload = JSONObject().put("lessonId", "L1").put("title", JSONObject.NULL)
      .put("contentUrl", "http://127.0.0.1/v.mp4").put("progressPath", "/p").put("resourceKind", JSONObject.NULL)
    assertEquals("resolve true", host.call("openLesson", payload))
    val extras = host.lesson!!.intent.extras!!
    val expected = mapOf(
      "lessonId" to "L1", "title" to "课节内容", "contentType" to "none", "contentUrl" to "http://127.0.0.1/v.mp4",
      "contentEntry" to "", "contentVersion" to "", "apiBaseUrl" to "", "authToken" to "", "progressPath" to "/p",
      "examAttemptsPath" to "", "resourceKey" to "", "resourceKind" to "course",
    )
    // Comparing every key also shows that no extras beyond these are passed. Null and absent
    // fields arrive as the defaults listed above.
    assertEquals(expected, extras.keySet().associateWith { extras.getString(it) })

    // Back closes the lesson and destroying main clears the context's current activity, so the
    // next openLesson has nothing to start from and rejects.
    host.back()
    host.main.pause().stop().destroy()
    assertEquals("reject NO_ACTIVITY 当前没有可用的 Android Activity", host.call("openLesson", payload))
  }

  @Test
  fun cacheSizeCountsLessonFilesAndClearingDeletesThem() {
    val root = File(host.main.get().filesDir, "lesson_content")
    assertEquals("resolve 0.0", host.call("getWebZipCacheSize"))
    assertEquals("resolve true", host.call("clearWebZipCache"))
    File(root, "L1/v1").mkdirs()
    File(root, "L1/v1/index.html").writeText("12345")
    File(root, "L1/.ready").writeBytes(ByteArray(10))
    // 5 bytes of HTML plus the 10-byte marker give 15, so files outside version folders count too;
    // the size comes back as a double.
    assertEquals("resolve 15.0", host.call("getWebZipCacheSize"))
    assertEquals("resolve true", host.call("clearWebZipCache"))
    // Clearing removes the lesson_content folder itself; the earlier clear shows that an absent
    // folder still resolves true.
    assertFalse(root.exists())
  }
}
