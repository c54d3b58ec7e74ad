/*
 * Checks JSON event messages from lesson web content and forwards them through LessonAnalytics,
 * tagged with an attempt id fixed per instance. track parses and filters each message, drops event
 * ids already sent, and notes when an exit was sent. exit then sends an app-side exit_click for
 * the last node only if no exit was recorded since the last node_enter, so one instance spans one
 * lesson attempt.
 */
package com.wellara.medskill

import android.content.Context
import org.json.JSONObject
import java.util.UUID

class LessonAnalyticsSession {
  private val attemptId = UUID.randomUUID().toString()
  /**
   * Ids of sent events, oldest first; capped at 2048 by dropping the first entry.
   */
  private val seen = linkedSetOf<String>()
  private var currentNode: String? = null
  private var exitRecorded = false

  fun track(
    context: Context,
    json: String,
    lessonId: String,
    version: String,
    resourceKind: String
  ) {
    if (json.toByteArray(Charsets.UTF_8).size > 4096) return
    val payload = try {
      JSONObject(json)
    } catch (_: Exception) {
      return
    }
    val eventName = payload.opt("eventName") as? String ?: return
    val nodeId = payload.opt("nodeId") as? String ?: return
    // An eventId key with a non-string value rejects the message; only an absent key gets a random
    // UUID, whose 36 characters pass the 64-character check below.
    val eventId = if (payload.has("eventId")) {
      payload.opt("eventId") as? String ?: return
    } else {
      UUID.randomUUID().toString()
    }
    if (eventName !in setOf("node_enter", "node_complete", "exit_click")) return
    if (!Regex("[A-Za-z0-9_.:-]{1,128}").matches(nodeId)) return
    if (!Regex("[A-Za-z0-9_-]{1,64}").matches(eventId) || seen.contains(eventId)) return

    currentNode = nodeId
    if (eventName == "node_enter") {
      exitRecorded = false
    }
    // A second exit_click after one was sent is not forwarded, and its id is not marked seen.
    val suppressDuplicateExit = eventName == "exit_click" && exitRecorded
    val sent = !suppressDuplicateExit && LessonAnalytics.send(
      context,
      eventName,
      attributes(nodeId, eventId, lessonId, version, resourceKind, "webview")
    )
    if (sent) {
      seen.add(eventId)
      if (seen.size > 2048) {
        seen.remove(seen.first())
      }
      if (eventName == "exit_click") {
        exitRecorded = true
      }
    }
  }

  fun exit(context: Context, lessonId: String, version: String, resourceKind: String) {
    val nodeId = currentNode ?: return
    if (exitRecorded) return
    val eventId = UUID.randomUUID().toString()
    val sent = LessonAnalytics.send(
      context,
      "exit_click",
      attributes(nodeId, eventId, lessonId, version, resourceKind, "app")
    )
    if (sent) {
      exitRecorded = true
    }
  }

  private fun attributes(
    nodeId: String,
    eventId: String,
    lessonId: String,
    version: String,
    resourceKind: String,
    source: String
  ): Map<String, String> {
    return mapOf(
      "node_id" to nodeId,
      "event_id" to eventId,
      "attempt_id" to attemptId,
      "lesson_id" to lessonId.take(128),
      "content_version" to version.take(128).ifEmpty { "unknown" },
      "resource_kind" to resourceKind,
      "source" to source
    )
  }
}
