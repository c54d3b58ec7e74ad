/*
 * Gates Umeng analytics behind a consent flag kept in private shared preferences. grantConsent
 * stores the flag and then calls start, which sets up the SDK once per process. send passes an
 * event to the SDK only when both setup and consent hold, and reports every attempt, accepted or
 * not, to LessonContentBridgeModule's diagnostic emitter.
 */
package com.wellara.medskill

import android.content.Context
import com.umeng.analytics.MobclickAgent
import com.umeng.commonsdk.UMConfigure

object LessonAnalytics {
  private const val UMENG_APP_KEY = "YOUR_UMENG_APP_KEY"
  private const val CHANNEL = "default"
  private const val PREFS_NAME = "lesson_analytics"
  private const val CONSENT_KEY = "umeng_consent_v1"
  /**
   * Set only after init returns and never cleared, so later start calls return at once.
   */
  private var initialized = false

  fun hasConsent(context: Context): Boolean {
    return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
      .getBoolean(CONSENT_KEY, false)
  }

  fun start(context: Context) {
    if (initialized || !hasConsent(context)) return
    MobclickAgent.setPageCollectionMode(MobclickAgent.PageMode.AUTO)
    UMConfigure.preInit(context.applicationContext, UMENG_APP_KEY, CHANNEL)
    UMConfigure.init(
      context.applicationContext,
      UMENG_APP_KEY,
      CHANNEL,
      UMConfigure.DEVICE_TYPE_PHONE,
      null
    )
    initialized = true
  }

  fun grantConsent(context: Context) {
    context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
      .edit()
      .putBoolean(CONSENT_KEY, true)
      .apply()
    start(context)
  }

  fun send(context: Context, name: String, attributes: Map<String, String>): Boolean {
    val accepted = initialized && hasConsent(context)
    if (accepted) {
      MobclickAgent.onEvent(context.applicationContext, name, attributes)
    }
    LessonContentBridgeModule.emitAnalyticsDiagnostic(name, attributes, accepted)
    return accepted
  }
}
