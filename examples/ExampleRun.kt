package com.wellara.medskill

import java.io.File
import org.json.JSONArray
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The start, not a test: plays the steps file named by -Dsteps as the JS app, the lesson page and
 * the device would, and prints what JS receives, each new toast and the open screen after each step.
 */
@RunWith(RobolectricTestRunner::class)
class ExampleRun {
  @Test
  fun run() {
    val host = LessonHost()
    println("screen " + host.screen())
    val steps = JSONArray(File(System.getProperty("steps")).readText())
    for (index in 0 until steps.length()) {
      val step = steps.getJSONArray(index)
      val args = (1 until step.length()).map { step.get(it) }
      println("> $step")
      when (step.getString(0)) {
        "LessonContentBridge" -> host.call(args[0] as String, *args.drop(1).toTypedArray())
        "SimulationApp" -> host.page(args[0] as String, *args.drop(1).toTypedArray())
        "video" -> host.video(args[0] as String, args.getOrNull(1) as? Int ?: 0)
        "back" -> host.back()
      }
      host.newToast()?.let { println("toast $it") }
      println("screen " + host.screen())
    }
  }
}
