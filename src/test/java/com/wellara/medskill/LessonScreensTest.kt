/*
 * Opens lessons through openLesson against a Python backend, started once from stubs/backend.py,
 * that serves a temp folder on loopback. Each test sends open()'s default payload with some fields
 * changed. It then drives the page, the player, clicks and back through LessonHost and checks the
 * screen text, toasts and JS events. Results that reach the backend come back to JS in
 * LessonContentCompleted events, whose responseText posted() parses.
 */
package com.wellara.medskill

import android.content.pm.ActivityInfo
import android.net.Uri
import android.os.Looper
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.widget.TextView
import android.widget.VideoView
import java.io.File
import java.nio.file.Files
import java.time.Duration
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlin.concurrent.thread
import org.json.JSONObject
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Lessons opened through openLesson, against the stubs/ backend on loopback. */
@RunWith(RobolectricTestRunner::class)
class LessonScreensTest {
  /**
   * One backend process and one temp folder serve every test in the class, so files written into
   * folder stay visible to later tests unless deleted.
   */
  companion object {
    private val folder: File = Files.createTempDirectory("lessons").toFile()
    private lateinit var backend: Process
    private lateinit var base: String

    @BeforeClass
    @JvmStatic
    fun startBackend() {
      File(folder, "lesson").mkdirs()
      File(folder, "lesson/index.html").writeText("<p>lesson</p>")
      // The token passed here matches the default authToken in open(); tests that send "wrong"
      // expect the sync to fail.
      backend = ProcessBuilder("python3", "stubs/backend.py", "0", folder.path, "secret").redirectErrorStream(true).start()
      val output = backend.inputStream.bufferedReader()
      // This blocks until the first output line arrives; everything after " on " becomes the base
      // URL used in every payload.
      base = output.readLine().substringAfter(" on ")
      thread(isDaemon = true) { output.forEachLine(::println) }
    }

    @AfterClass
    @JvmStatic
    fun stopBackend() {
      backend.destroy()
    }
  }

  private val host = LessonHost()

  /**
   * Pairs in changes replace defaults with the same key, since Map plus pairs overwrites.
   */
  private fun open(contentType: String, vararg changes: Pair<String, String>) {
    val payload = mapOf(
      "lessonId" to "L1", "title" to "Lesson", "contentType" to contentType, "contentUrl" to "$base/lesson.zip",
      "apiBaseUrl" to base, "authToken" to "secret", "progressPath" to "/lessons/L1/progress",
      "examAttemptsPath" to "/exams", "resourceKind" to "exam",
    ) + changes
    host.call("openLesson", JSONObject(payload))
  }

  private fun click(label: String) {
    host.views().filterIsInstance<TextView>().first { it.text == label }.performClick()
    host.settle()
  }

  private fun posted() = host.events("LessonContentCompleted").map { JSONObject(it.getString("responseText")) }

  @Test
  fun videoLessonPlaysWithItsControlsAndCompletes() {
    open("video", "contentUrl" to "$base/cpr.mp4")
    val video = host.view<VideoView>()!!
    assertEquals("$base/cpr.mp4", shadowOf(video).videoURIString)
    assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, host.lesson!!.get().requestedOrientation)
    // 125_000 ms is 125 s, shown as 02:05, while the position starts at 00:00.
    host.video("prepared", 125_000)
    assertTrue(video.isPlaying)
    assertEquals("LessonContentActivity [<, Lesson, 00:00, <<, 暂停, >>, 02:05]", host.screen())
    click(">>")
    click(">>")
    // One net skip forward from 0 ends at 10_000, so each skip moves 10 seconds.
    click("<<")
    assertEquals(10_000, video.currentPosition)
    assertTrue(host.screen().contains("00:10"))
    click("暂停")
    assertFalse(video.isPlaying)
    click("播放")
    assertTrue(video.isPlaying)
    // A tap on the video hides every control, title included, and a second tap shows them again.
    // Then 3.5 s of idle main looper hides them unaided.
    video.performClick()
    assertEquals("LessonContentActivity []", host.screen())
    video.performClick()
    assertTrue(host.screen().contains("暂停"))
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3_500))
    assertEquals("LessonContentActivity []", host.screen())

    // A playback error only shows a toast; the lesson stays open, so completion still works
    // afterwards.
    host.video("error")
    assertEquals("视频播放失败", host.newToast())
    host.video("completed")
    assertEquals("视频已学完，完成状态已同步", host.newToast())
    assertEquals("/lessons/L1/progress", posted().single().getString("path"))
    assertEquals("exam", host.events("LessonContentCompleted").single().getString("resourceKind"))

    host.back()
    open("video", "contentUrl" to "")
    assertEquals("LessonContentActivity [视频地址未配置]", host.screen())
  }

  @Test
  fun webLessonIsDownloadedUnpackedServedAndCached() {
    File(folder, "web/pages").mkdirs()
    File(folder, "web/pages/start.html").writeText("<p>start</p>")
    // contentVersion "v 1/2" becomes folder v_1_2 under the resourceKey: the space and the slash
    // each become an underscore.
    val lesson = arrayOf("contentUrl" to "$base/web.zip", "contentEntry" to "pages/start.html", "contentVersion" to "v 1/2", "resourceKey" to "heart")
    open("web_zip", *lesson)
    val directory = File(host.main.get().filesDir, "lesson_content/heart/v_1_2")
    assertTrue(File(directory, ".ready").exists())
    // The downloaded archive is gone after unpacking, and the .ready marker sits beside the
    // content.
    assertFalse(File(directory, "content.zip").exists())
    val url = "https://appassets.androidplatform.net/lesson-content/pages/start.html"
    val web = host.view<WebView>()!!
    assertEquals("LessonContentActivity [<] $url", host.screen())
    // The WebView loads nothing here, so the test builds the request the page would make and asks
    // the client directly.
    val request = object : WebResourceRequest {
      override fun getUrl() = Uri.parse(url)
      override fun isForMainFrame() = true
      override fun isRedirect() = false
      override fun hasGesture() = false
      override fun getMethod() = "GET"
      override fun getRequestHeaders() = emptyMap<String, String>()
    }
    val response = shadowOf(web).webViewClient.shouldInterceptRequest(web, request)!!
    assertEquals("<p>start</p>", response.data.reader().readText())

    host.back()
    // With the source folder gone, the second open can only succeed from the copy already on the
    // device.
    File(folder, "web").deleteRecursively()
    open("web_zip", *lesson)
    assertEquals("LessonContentActivity [<] $url", host.screen())
  }

  @Test
  fun webLessonFailuresShowTheirMessages() {
    File(folder, "plain.txt").writeText("not a zip")
    ZipOutputStream(File(folder, "escape.zip").outputStream()).use {
      it.putNextEntry(ZipEntry("../escape.html"))
      it.write(1)
    }
    // Each case changes one field and expects only its message on screen: an HTTP error, a non-zip
    // file, an entry path that climbs out, an archive entry that climbs out, an entry the package
    // lacks, and a missing URL.
    val failures = listOf(
      arrayOf("contentUrl" to "$base/missing.zip") to "资源下载失败：HTTP 404",
      arrayOf("contentUrl" to "$base/plain.txt") to "资源包为空",
      arrayOf("contentEntry" to "../x") to "入口文件路径不合法，请联系管理员",
      arrayOf("contentUrl" to "$base/escape.zip") to "资源包路径不合法",
      arrayOf("contentEntry" to "start.html") to "资源包中缺少入口文件 start.html，请联系管理员",
      arrayOf("contentUrl" to "") to "网页资源地址未配置",
    )
    for ((changes, message) in failures) {
      open("web_zip", *changes)
      assertEquals("LessonContentActivity [$message]", host.screen())
      host.back()
    }
  }

  @Test
  fun completionIsPostedWithTheTokenAndSentToJs() {
    open("web_zip")
    host.page("completeLesson")
    assertEquals("课节完成状态已同步", host.newToast())
    val event = host.events("LessonContentCompleted").single()
    assertEquals("L1 exam", event.getString("lessonId") + " " + event.getString("resourceKind"))
    assertEquals("/lessons/L1/progress", posted().single().getString("path"))
    assertEquals("learning_completed", posted().single().getJSONObject("body").getString("type"))

    host.back()
    open("web_zip", "authToken" to "wrong")
    host.page("completeLesson")
    assertEquals("课节完成同步失败", host.newToast())
    host.back()
    open("web_zip", "progressPath" to "")
    host.page("completeLesson")
    assertEquals("课节完成状态无法同步", host.newToast())
    // Only the successful completion reached JS as LessonContentCompleted; the wrong token and the
    // empty path produce none.
    assertEquals(1, posted().size)
  }

  @Test
  fun examResultIsPostedOrRefused() {
    open("web_zip")
    host.page("completeExam", """{"score":92}""")
    assertEquals("考试记录已保存", host.newToast())
    assertEquals("/exams 92", posted().single().let { it.getString("path") + " " + it.getJSONObject("body").getInt("score") })
    // A JSON array and an object over 1 MiB (1_048_576 characters of notes) are both refused with
    // the invalid-data toast.
    for (payload in listOf("[92]", """{"notes":"${"x".repeat(1_048_576)}"}""")) {
      host.page("completeExam", payload)
      assertEquals("考试完成数据不合法", host.newToast())
    }
    host.back()
    // An empty examAttemptsPath gets the invalid-data toast rather than the save-failure one.
    open("web_zip", "examAttemptsPath" to "")
    host.page("completeExam", """{"score":92}""")
    assertEquals("考试完成数据不合法", host.newToast())
    host.back()
    open("web_zip", "authToken" to "wrong")
    host.page("completeExam", """{"score":92}""")
    assertEquals("考试记录保存失败", host.newToast())
    assertEquals(1, posted().size)
  }

  @Test
  fun pageBridgeShowsTheBackButtonAndEveryWayOutClosesOnce() {
    open("web_zip")
    host.page("setBackVisible", false)
    // With the back button hidden the screen lists no text at all, and the page has opened at
    // index.html.
    assertEquals("LessonContentActivity [] https://appassets.androidplatform.net/lesson-content/index.html", host.screen())
    host.page("setBackVisible", true)
    assertTrue(host.screen().startsWith("LessonContentActivity [<]"))
    host.back()

    // There are four ways out: the page's trackExit and goBack, the on-screen "<", and system
    // back. Each must close the lesson and leave host.lesson null.
    for (exit in listOf({ host.page("trackExit") }, { host.page("goBack") }, { click("<") }, { host.back() })) {
      host.call("openAnalyticsTest", "<p>test</p>")
      host.page("trackNodeEnter", "n1")
      exit()
      assertNull(host.lesson)
    }
    val exits = host.events("LessonAnalyticsDiagnostic").filter { it.getString("eventName") == "exit_click" }
    // Every way out sends exactly one exit_click for the entered node.
    assertEquals(4, exits.size)
    // Five closes: the back after the setBackVisible checks, plus one per way out.
    assertEquals(5, host.reactContext.jsEvents.count { it == "LessonContentClosed null" })
  }

  @Test
  fun unityAndUnknownLessonsShowTheirMessage() {
    open("unity")
    assertEquals("LessonContentActivity [暂不支持在此打开 Unity 课节]", host.screen())
    host.back()
    open("quiz")
    assertEquals("LessonContentActivity [该课节暂无内容]", host.screen())
  }
}
