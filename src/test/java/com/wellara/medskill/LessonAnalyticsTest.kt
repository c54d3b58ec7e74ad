/*
 * Checks analytics from the test page. JS grants consent and opens the page with bridge calls, the
 * page's script reports through SimulationApp, and each event that passes validation comes back to
 * JS as a LessonAnalyticsDiagnostic event saying whether it was accepted. The helpers read those
 * events back in arrival order.
 */
package com.wellara.medskill

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LessonAnalyticsTest {
  private val host = LessonHost()

  private fun openTestPage(consent: Boolean = true) {
    if (consent) host.call("grantAnalyticsConsent")
    host.call("openAnalyticsTest", "<html><body>test</body></html>")
  }

  /**
   * putOpt leaves eventId out entirely when it is null.
   */
  private fun track(eventName: String, nodeId: String, eventId: Any? = null) =
    host.page("trackEvent", JSONObject().put("eventName", eventName).put("nodeId", nodeId).putOpt("eventId", eventId).toString())

  private fun diagnostics() = host.events("LessonAnalyticsDiagnostic")

  private fun attribute(name: String) = diagnostics().map { it.getJSONObject("attributes").getString(name) }

  @Test
  fun testPageEchoesEachEventToJs() {
    openTestPage()
    host.page("trackNodeEnter", "intro")
    host.page("trackNodeComplete", "intro")
    assertEquals(listOf("node_enter", "node_complete"), diagnostics().map { it.getString("eventName") })
    assertEquals(listOf(true, true), diagnostics().map { it.getBoolean("accepted") })
    assertEquals(listOf("intro", "intro"), attribute("node_id"))
    val attributes = diagnostics().first().getJSONObject("attributes")
    assertEquals("analytics_test test_v1 webview", listOf("lesson_id", "content_version", "source").joinToString(" ") { attributes.getString(it) })
  }

  @Test
  fun malformedOrRepeatedEventsAreDropped() {
    openTestPage()
    // None of these inputs may yield even a rejected diagnostic: an oversized message, non-JSON,
    // an unknown name, a node id with a space, and a numeric or malformed event id.
    host.page("trackEvent", JSONObject().put("eventName", "node_enter").put("nodeId", "n".repeat(100)).put("pad", "x".repeat(4000)).toString())
    host.page("trackEvent", "not json")
    track("jump", "n1")
    track("node_enter", "bad node")
    track("node_enter", "n1", 5)
    track("node_enter", "n1", "bad id!")
    assertEquals(emptyList<JSONObject>(), diagnostics())
    track("node_enter", "n1", "e1")
    // A reused event id drops the event even under another name, so only the first use of e1 is
    // echoed.
    track("node_complete", "n1", "e1")
    assertEquals(listOf("e1"), attribute("event_id"))
  }

  @Test
  fun oneExitPerNodeAndTheAppSendsTheExitOnClose() {
    openTestPage()
    host.page("trackNodeEnter", "n1")
    track("exit_click", "n1")
    // The repeated exit for n1 is dropped; back then exits the still-open n2 with source app.
    track("exit_click", "n1")
    host.page("trackNodeEnter", "n2")
    host.back()
    assertEquals(listOf("node_enter", "exit_click", "node_enter", "exit_click"), diagnostics().map { it.getString("eventName") })
    assertEquals(listOf("webview", "webview", "webview", "app"), attribute("source"))
    assertEquals("n2", attribute("node_id").last())
  }

  @Test
  fun nothingIsAcceptedBeforeConsent() {
    openTestPage(consent = false)
    host.page("trackNodeEnter", "n1")
    // Without consent the event is still echoed, but marked as not accepted.
    assertEquals(listOf(false), diagnostics().map { it.getBoolean("accepted") })
  }
}
