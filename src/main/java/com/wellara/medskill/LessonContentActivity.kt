/*
 * Shows one lesson, picked by the launch intent's contentType: a WebView over a downloaded and
 * unzipped web package, a VideoView with its own overlay controls, a generated test page, or a
 * plain text message. For web packages, a background thread downloads the zip, counts its entries,
 * unpacks it with percent progress and writes a marker file. The UI thread then loads the entry
 * page through WebViewAssetLoader. Pages call back through a JavaScript bridge that forwards
 * analytics events, toggles the back button, closes the lesson and posts lesson or exam completion
 * to the server. Video state lives in nullable view fields and one main-looper handler, which
 * refreshes progress every 500 ms and hides the controls after 3.5 s of playback.
 */
package com.wellara.medskill

import android.app.Activity
import android.content.pm.ActivityInfo
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.WindowInsets
import android.view.WindowInsetsController
import android.view.WindowManager
import android.webkit.JavascriptInterface
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.SeekBar
import android.widget.TextView
import android.widget.Toast
import android.widget.VideoView
import androidx.webkit.WebViewAssetLoader
import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.util.Locale
import java.util.zip.ZipInputStream
import kotlin.math.roundToInt
import org.json.JSONObject

class LessonContentActivity : Activity() {
  /**
   * Each extra is read lazily from the launch intent on first use, and a missing string becomes
   * empty, so later checks use isBlank rather than null.
   */
  private val lessonId by lazy { intent.getStringExtra("lessonId").orEmpty() }
  private val titleText by lazy { intent.getStringExtra("title").orEmpty() }
  /**
   * A missing type becomes "none", which falls to the else branch in onCreate and shows the
   * no-content message.
   */
  private val contentType by lazy { intent.getStringExtra("contentType") ?: "none" }
  private val contentUrl by lazy { intent.getStringExtra("contentUrl").orEmpty() }
  /**
   * A blank or missing entry falls back to index.html. The value feeds resolveEntryFile and the
   * missing-entry error text in prepareWebZip.
   */
  private val contentEntry by lazy {
    intent.getStringExtra("contentEntry")
      ?.takeIf { it.isNotBlank() }
      ?: "index.html"
  }
  /**
   * The version names the cache directory in buildCacheKey and is passed with every analytics
   * call.
   */
  private val contentVersion by lazy { intent.getStringExtra("contentVersion").orEmpty() }
  private val apiBaseUrl by lazy { intent.getStringExtra("apiBaseUrl").orEmpty() }
  private val authToken by lazy { intent.getStringExtra("authToken").orEmpty() }
  private val progressPath by lazy { intent.getStringExtra("progressPath").orEmpty() }
  private val examAttemptsPath by lazy { intent.getStringExtra("examAttemptsPath").orEmpty() }
  private val resourceKind by lazy { intent.getStringExtra("resourceKind") ?: "course" }
  /**
   * The key is a path segment under filesDir/lesson_content, so each key gets its own cache tree.
   * If the key is blank it falls back to the lessonId.
   */
  private val resourceKey by lazy { intent.getStringExtra("resourceKey")?.takeIf { it.isNotBlank() } ?: lessonId }

  /**
   * These view references are null until the screen that owns them is built. Callbacks null-check
   * them, so a call meant for one screen does nothing on another.
   */
  private var webBackButton: TextView? = null
  private var webZipStageText: TextView? = null
  private var webZipPercentText: TextView? = null
  private var webZipProgressBar: ProgressBar? = null
  private var videoControlsLayer: View? = null
  private var playPauseButton: TextView? = null
  private var progressSeekBar: SeekBar? = null
  private var elapsedText: TextView? = null
  private var durationText: TextView? = null
  /**
   * Only showVideo sets this. The controls and seek logic read it, and null means no video screen
   * is active.
   */
  private var activeVideoView: VideoView? = null
  /**
   * One main-looper handler carries both the progress loop and the hide timer, so onDestroy clears
   * both with a single call.
   */
  private val videoHandler = Handler(Looper.getMainLooper())
  private var videoControlsVisible = true
  /**
   * True while the user drags the seek bar thumb. It stops the 500 ms refresh from pulling the
   * thumb back to the playback position.
   */
  private var isUserSeeking = false
  /**
   * When true, every regain of window focus reapplies fullscreen landscape, because the system
   * bars can come back after focus is lost.
   */
  private var immersiveLandscapeEnabled = false
  private val analyticsSession = LessonAnalyticsSession()
  private val hideVideoControlsRunnable = Runnable {
    setVideoControlsVisible(false)
  }
  /**
   * Re-posts itself every 500 ms once playback is prepared. Nothing else stops it, so the loop
   * runs until onDestroy removes all callbacks.
   */
  private val updateVideoProgressRunnable = object : Runnable {
    override fun run() {
      updateVideoProgress()
      videoHandler.postDelayed(this, 500)
    }
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    setTitle(titleText)

    // Fullscreen landscape is applied before any content is built, so the loading screen already
    // appears in that mode.
    if (contentType == "video" || contentType == "web_zip") {
      immersiveLandscapeEnabled = true
      enterImmersiveLandscape()
    }

    when (contentType) {
      "analytics_test" -> {
        // Writes the testHtml extra to a fixed folder in filesDir, replacing the file each time,
        // and opens it through the same WebView path as web packages. A missing extra writes an
        // empty page.
        try {
          val dir = File(filesDir, "analytics-test").apply { mkdirs() }
          val file = File(dir, "index.html")
          file.writeText(intent.getStringExtra("testHtml") ?: "")
          showWebView(PreparedWebZip(dir, file))
        } catch (error: Exception) {
          showMessage("测试页打开失败：${error.message}")
        }
      }
      "web_zip" -> showWebZip()
      "video" -> showVideo()
      "unity" -> showMessage("暂不支持在此打开 Unity 课节")
      else -> showMessage("该课节暂无内容")
    }
  }

  /**
   * The system back key goes through closeLesson, so the analytics exit is recorded before the
   * activity finishes.
   */
  @Deprecated("Activity back callback")
  override fun onBackPressed() = closeLesson()

  override fun onWindowFocusChanged(hasFocus: Boolean) {
    super.onWindowFocusChanged(hasFocus)
    if (hasFocus && immersiveLandscapeEnabled) {
      enterImmersiveLandscape()
    }
  }

  /**
   * Playback pauses whenever the activity leaves the foreground and does not resume by itself. The
   * button is refreshed so it shows the play label.
   */
  override fun onPause() {
    activeVideoView?.pause()
    updatePlayPauseButton()
    super.onPause()
  }

  override fun onDestroy() {
    // The closed event fires only when the activity is really finishing, not when it is destroyed
    // for a configuration change.
    if (isFinishing) {
      LessonContentBridgeModule.emitLessonClosed()
    }
    // Drops any pending progress tick or hide timer so neither touches views after destruction.
    videoHandler.removeCallbacksAndMessages(null)
    super.onDestroy()
  }

  @Suppress("DEPRECATION")
  private fun enterImmersiveLandscape() {
    // Sensor landscape allows either landscape direction. Keep-screen-on stops the display from
    // sleeping during long content.
    requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
    window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    window.setFlags(
      WindowManager.LayoutParams.FLAG_FULLSCREEN,
      WindowManager.LayoutParams.FLAG_FULLSCREEN,
    )
    window.statusBarColor = Color.BLACK
    window.navigationBarColor = Color.BLACK
    // Legacy visibility flags cover older API levels. IMMERSIVE_STICKY lets a swipe show the bars
    // briefly, after which they hide again.
    window.decorView.systemUiVisibility =
      View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
      View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
      View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or
      View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or
      View.SYSTEM_UI_FLAG_FULLSCREEN or
      View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY

    // On API 30 and later the insets controller also hides both bar types, with the same
    // swipe-to-reveal behaviour.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
      window.insetsController?.apply {
        hide(WindowInsets.Type.statusBars() or WindowInsets.Type.navigationBars())
        systemBarsBehavior = WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
      }
    }
  }

  /**
   * Replaces the whole content with a centered spinner and message. The 120 margin is in raw
   * pixels, not dp.
   */
  private fun showLoading(message: String) {
    val root = FrameLayout(this)
    val progress = ProgressBar(this)
    val messageView = TextView(this).apply {
      gravity = Gravity.CENTER
      text = message
      textSize = 15f
    }

    root.addView(progress, FrameLayout.LayoutParams(
      ViewGroup.LayoutParams.WRAP_CONTENT,
      ViewGroup.LayoutParams.WRAP_CONTENT,
      Gravity.CENTER,
    ))
    root.addView(messageView, FrameLayout.LayoutParams(
      ViewGroup.LayoutParams.MATCH_PARENT,
      ViewGroup.LayoutParams.WRAP_CONTENT,
      Gravity.CENTER,
    ).apply {
      topMargin = 120
    })

    setContentView(root)
  }

  /**
   * Replaces the whole content with centered text. Every error path ends here, and nothing
   * rebuilds the lesson afterwards.
   */
  private fun showMessage(message: String) {
    setContentView(TextView(this).apply {
      gravity = Gravity.CENTER
      text = message
      textSize = 17f
    })
  }

  /**
   * A blank contentUrl shows a message and never creates a VideoView, so activeVideoView stays
   * null.
   */
  private fun showVideo() {
    if (contentUrl.isBlank()) {
      showMessage("视频地址未配置")
      return
    }
    immersiveLandscapeEnabled = true

    // Both the root and the video are clickable with the same listener, so a tap anywhere outside
    // the control buttons toggles the overlay.
    val root = FrameLayout(this).apply {
      setBackgroundColor(Color.BLACK)
      isClickable = true
      setOnClickListener { toggleVideoControls() }
    }
    val videoView = VideoView(this).apply {
      isClickable = true
      setOnClickListener { toggleVideoControls() }
    }
    // buildVideoControls also fills the elapsed, duration, play/pause and seek bar fields that the
    // progress code reads later.
    val controls = buildVideoControls(videoView)
    activeVideoView = videoView
    videoControlsLayer = controls
    videoControlsVisible = true

    videoView.setVideoURI(Uri.parse(contentUrl))
    // Playback starts only after preparation. Because isPlaying is then true, the
    // scheduleHideVideoControls call here really does post the 3.5 s hide.
    videoView.setOnPreparedListener { player ->
      player.isLooping = false
      videoView.start()
      updatePlayPauseButton()
      updateVideoProgress()
      videoHandler.post(updateVideoProgressRunnable)
      scheduleHideVideoControls()
    }
    // When the video reaches its end, the controls are shown and a completion sync is sent with a
    // video-specific success message.
    videoView.setOnCompletionListener {
      setVideoControlsVisible(true)
      updatePlayPauseButton()
      completeLesson("视频已学完，完成状态已同步")
    }
    // Returning true marks the error as handled. VideoView then shows no dialog of its own and
    // does not call the completion listener, so a failed video never syncs completion.
    videoView.setOnErrorListener { _, _, _ ->
      Toast.makeText(this, "视频播放失败", Toast.LENGTH_SHORT).show()
      true
    }

    root.addView(videoView, FrameLayout.LayoutParams(
      ViewGroup.LayoutParams.MATCH_PARENT,
      ViewGroup.LayoutParams.MATCH_PARENT,
      Gravity.CENTER,
    ))
    root.addView(controls, FrameLayout.LayoutParams(
      ViewGroup.LayoutParams.MATCH_PARENT,
      ViewGroup.LayoutParams.MATCH_PARENT,
    ))
    setContentView(root)
    videoView.requestFocus()
    // Immersive mode is applied again after setContentView so the new view tree starts without
    // system bars.
    enterImmersiveLandscape()
  }

  /**
   * Builds a full-size overlay with a top bar (back button and title) and a bottom bar (time
   * labels, three buttons and a seek bar). It stores the labels, the play/pause button and the
   * seek bar in fields.
   */
  private fun buildVideoControls(videoView: VideoView): View {
    val controls = FrameLayout(this)

    val topBar = LinearLayout(this).apply {
      gravity = Gravity.CENTER_VERTICAL
      orientation = LinearLayout.HORIZONTAL
      setBackgroundColor(Color.argb(154, 0, 0, 0))
      setPadding(dp(42), 0, dp(42), 0)
    }
    val backButton = TextView(this).apply {
      gravity = Gravity.CENTER
      text = "<"
      textSize = 30f
      setTextColor(Color.WHITE)
      setOnClickListener { closeLesson() }
    }
    val lessonTitle = TextView(this).apply {
      ellipsize = TextUtils.TruncateAt.END
      gravity = Gravity.CENTER_VERTICAL
      maxLines = 1
      text = titleText
      textSize = 17f
      setTextColor(Color.WHITE)
      typeface = Typeface.DEFAULT_BOLD
    }
    topBar.addView(backButton, LinearLayout.LayoutParams(dp(48), ViewGroup.LayoutParams.MATCH_PARENT))
    topBar.addView(lessonTitle, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f))

    val bottomBar = LinearLayout(this).apply {
      gravity = Gravity.CENTER_VERTICAL
      orientation = LinearLayout.VERTICAL
      setBackgroundColor(Color.argb(166, 0, 0, 0))
      setPadding(dp(54), dp(10), dp(54), dp(12))
    }
    val buttonRow = LinearLayout(this).apply {
      gravity = Gravity.CENTER_VERTICAL
      orientation = LinearLayout.HORIZONTAL
    }
    elapsedText = TextView(this).apply {
      gravity = Gravity.CENTER_VERTICAL
      text = "00:00"
      textSize = 14f
      setTextColor(Color.WHITE)
      typeface = Typeface.DEFAULT_BOLD
    }
    durationText = TextView(this).apply {
      gravity = Gravity.CENTER_VERTICAL or Gravity.RIGHT
      text = "00:00"
      textSize = 14f
      setTextColor(Color.WHITE)
      typeface = Typeface.DEFAULT_BOLD
    }
    // The rewind and forward buttons jump 10 seconds; seekVideoBy clamps the target to the video
    // length.
    val rewindButton = makeControlButton("<<") { seekVideoBy(videoView, -10_000) }
    // Pausing keeps the controls on screen, because scheduleHideVideoControls posts nothing while
    // paused. Resuming restarts the 3.5 s hide countdown.
    playPauseButton = makeControlButton("播放") {
      if (videoView.isPlaying) {
        videoView.pause()
        setVideoControlsVisible(true)
      } else {
        videoView.start()
        scheduleHideVideoControls()
      }
      updatePlayPauseButton()
    }
    val forwardButton = makeControlButton(">>") { seekVideoBy(videoView, 10_000) }

    buttonRow.addView(elapsedText, LinearLayout.LayoutParams(dp(66), dp(44)))
    // Two weight-1 spacers split the free width evenly, centering the three buttons between the
    // time labels.
    buttonRow.addView(View(this), LinearLayout.LayoutParams(0, 1, 1f))
    buttonRow.addView(rewindButton)
    buttonRow.addView(playPauseButton)
    buttonRow.addView(forwardButton)
    buttonRow.addView(View(this), LinearLayout.LayoutParams(0, 1, 1f))
    buttonRow.addView(durationText, LinearLayout.LayoutParams(dp(66), dp(44)))

    progressSeekBar = SeekBar(this).apply {
      // A max of 1000 gives the seek bar per-mille resolution. Progress converts to position as
      // progress × duration / 1000.
      max = 1000
      progressTintList = ColorStateList.valueOf(Color.rgb(0, 181, 174))
      progressBackgroundTintList = ColorStateList.valueOf(Color.argb(110, 255, 255, 255))
      thumbTintList = ColorStateList.valueOf(Color.rgb(0, 181, 174))
      setOnSeekBarChangeListener(VideoSeekBarListener(videoView))
    }
    bottomBar.addView(buttonRow, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(44)))
    bottomBar.addView(progressSeekBar, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(34)))

    controls.addView(topBar, FrameLayout.LayoutParams(
      ViewGroup.LayoutParams.MATCH_PARENT,
      dp(58),
      Gravity.TOP,
    ))
    controls.addView(bottomBar, FrameLayout.LayoutParams(
      ViewGroup.LayoutParams.MATCH_PARENT,
      dp(96),
      Gravity.BOTTOM,
    ))
    return controls
  }

  /**
   * Each click runs its action and then refreshes the progress labels, so they update at once
   * instead of waiting up to 500 ms for the next tick.
   */
  private fun makeControlButton(label: String, action: () -> Unit): TextView {
    return TextView(this).apply {
      gravity = Gravity.CENTER
      text = label
      textSize = 20f
      setTextColor(Color.WHITE)
      typeface = Typeface.DEFAULT_BOLD
      setOnClickListener {
        action()
        updateVideoProgress()
      }
      layoutParams = LinearLayout.LayoutParams(dp(72), dp(44))
    }
  }

  private fun toggleVideoControls() {
    setVideoControlsVisible(!videoControlsVisible)
  }

  /**
   * Hidden controls use GONE. Showing them restarts the hide countdown, which only arms during
   * playback; hiding them cancels any pending hide.
   */
  private fun setVideoControlsVisible(visible: Boolean) {
    videoControlsVisible = visible
    videoControlsLayer?.visibility = if (visible) View.VISIBLE else View.GONE
    enterImmersiveLandscape()
    if (visible) {
      scheduleHideVideoControls()
    } else {
      videoHandler.removeCallbacks(hideVideoControlsRunnable)
    }
  }

  private fun scheduleHideVideoControls() {
    // Removing the earlier callback first keeps at most one hide pending, so every interaction
    // restarts the full 3.5 s window.
    videoHandler.removeCallbacks(hideVideoControlsRunnable)
    if (activeVideoView?.isPlaying == true) {
      videoHandler.postDelayed(hideVideoControlsRunnable, 3500)
    }
  }

  /**
   * A duration of zero or less means it is not yet known, so the seek is skipped. For example, at
   * 5,000 ms a −10,000 jump clamps to 0, and near the end a +10,000 jump clamps to the duration.
   */
  private fun seekVideoBy(videoView: VideoView, deltaMillis: Int) {
    val duration = videoView.duration
    if (duration <= 0) return
    val targetPosition = (videoView.currentPosition + deltaMillis).coerceIn(0, duration)
    videoView.seekTo(targetPosition)
    scheduleHideVideoControls()
  }

  private fun updatePlayPauseButton() {
    val playing = activeVideoView?.isPlaying == true
    playPauseButton?.text = if (playing) "暂停" else "播放"
  }

  /**
   * Returns early when no video is active or its duration is unknown. The time labels still update
   * while the user drags; only the thumb is left alone.
   */
  private fun updateVideoProgress() {
    val videoView = activeVideoView ?: return
    val duration = videoView.duration
    if (duration <= 0) return
    val position = videoView.currentPosition.coerceIn(0, duration)
    if (!isUserSeeking) {
      // Multiplying as Long avoids Int overflow once the position exceeds about 2,147,483 ms. For
      // example, 30,000 of 120,000 ms gives 250.
      progressSeekBar?.progress = ((position.toLong() * 1000) / duration).toInt()
        .coerceIn(0, 1000)
    }
    elapsedText?.text = formatVideoTime(position)
    durationText?.text = formatVideoTime(duration)
    updatePlayPauseButton()
  }

  /**
   * Minutes are not folded into hours. For example, 3,725,000 ms is 3,725 s, which prints "62:05".
   * Locale.US keeps ASCII digits.
   */
  private fun formatVideoTime(milliseconds: Int): String {
    val totalSeconds = milliseconds / 1000
    val minutes = totalSeconds / 60
    val seconds = totalSeconds % 60
    return "%02d:%02d".format(Locale.US, minutes, seconds)
  }

  /**
   * Converts dp to pixels using the screen density, rounded. For example, at density 2.75, dp(42)
   * = 115.5, which rounds to 116.
   */
  private fun dp(value: Int): Int {
    return (value * resources.displayMetrics.density).roundToInt()
  }

  /**
   * Shows the progress screen on the UI thread, then prepares the package on a new thread. Any
   * exception's message, or a fallback text, replaces the screen.
   */
  private fun showWebZip() {
    if (contentUrl.isBlank()) {
      showMessage("网页资源地址未配置")
      return
    }
    showWebZipProgress()
    Thread {
      try {
        val preparedWebZip = prepareWebZip()
        runOnUiThread {
          showWebView(preparedWebZip)
        }
      } catch (error: Exception) {
        runOnUiThread {
          showMessage(error.message ?: "网页资源加载失败")
        }
      }
    }.start()
  }

  /**
   * Shared by web packages and the analytics test page. Both supply a root directory to serve and
   * an entry file inside it.
   */
  private fun showWebView(preparedWebZip: PreparedWebZip) {
    immersiveLandscapeEnabled = true
    enterImmersiveLandscape()

    val root = FrameLayout(this).apply {
      setBackgroundColor(Color.BLACK)
    }
    val webView = WebView(this).apply {
      setBackgroundColor(Color.BLACK)
    }
    val backButton = makeWebBackButton()
    // Maps requests under the lesson-content prefix on the WebViewAssetLoader https host to files
    // under the prepared root directory.
    val assetLoader = WebViewAssetLoader.Builder()
      .addPathHandler(
        WEB_ZIP_PATH_PREFIX,
        WebViewAssetLoader.InternalStoragePathHandler(this, preparedWebZip.rootDirectory),
      )
      .build()

    webView.settings.javaScriptEnabled = true
    webView.settings.domStorageEnabled = true
    // File and content URLs are disabled, so the page can reach lesson files only through the
    // asset-loader host.
    webView.settings.allowFileAccess = false
    webView.settings.allowContentAccess = false
    // Serves the unpacked lesson files through the asset loader
    webView.webViewClient = object : WebViewClient() {
      override fun shouldInterceptRequest(
        view: WebView,
        request: WebResourceRequest,
      ): WebResourceResponse? {
        // The loader returns null for URLs it does not handle, which lets WebView load them
        // normally.
        return assetLoader.shouldInterceptRequest(request.url)
      }
    }
    // The page sees this object as window.SimulationApp. Its methods run on a WebView thread, not
    // the UI thread, so the bridge posts UI work through runOnUiThread.
    webView.addJavascriptInterface(LessonJavascriptBridge(), "SimulationApp")
    webView.loadUrl(buildWebZipEntryUrl(preparedWebZip))

    root.addView(webView, FrameLayout.LayoutParams(
      ViewGroup.LayoutParams.MATCH_PARENT,
      ViewGroup.LayoutParams.MATCH_PARENT,
    ))
    val backButtonLayout = FrameLayout.LayoutParams(
      dp(44),
      dp(44),
      Gravity.TOP or Gravity.START,
    ).apply {
      leftMargin = dp(10)
      topMargin = dp(8)
    }
    root.addView(backButton, backButtonLayout)
    // Stored so the page can hide or show this button through setBackVisible.
    webBackButton = backButton
    setContentView(root)
  }

  private fun makeWebBackButton(): TextView {
    return TextView(this).apply {
      gravity = Gravity.CENTER
      text = "<"
      textSize = 32f
      setTextColor(Color.WHITE)
      background = GradientDrawable().apply {
        shape = GradientDrawable.OVAL
        setColor(Color.argb(72, 0, 0, 0))
      }
      setOnClickListener { closeLesson() }
    }
  }

  /**
   * Turns the entry's path relative to the root into an asset-loader URL. For example,
   * root/sub/start.html becomes the loader host plus /lesson-content/sub/start.html. appendPath
   * encodes each segment, so a space becomes %20.
   */
  private fun buildWebZipEntryUrl(preparedWebZip: PreparedWebZip): String {
    val entryPath = preparedWebZip.entryFile
      .relativeTo(preparedWebZip.rootDirectory)
      .invariantSeparatorsPath
    val uriBuilder = Uri.Builder()
      .scheme("https")
      .authority("appassets.androidplatform.net")
      .appendPath(WEB_ZIP_PATH_PREFIX.trim('/'))
    entryPath.split("/").filter { it.isNotEmpty() }.forEach { segment ->
      uriBuilder.appendPath(segment)
    }
    return uriBuilder.build().toString()
  }

  /**
   * Runs on the background thread. The cache lives at
   * filesDir/lesson_content/<resourceKey>/<cacheKey>, and both the marker and the entry must exist
   * for a reuse. Otherwise the directory is wiped, the zip is downloaded into it and unpacked, the
   * zip is removed, the entry is checked, and the marker is written last, so an interrupted run is
   * redone in full next time.
   */
  private fun prepareWebZip(): PreparedWebZip {
    val cacheKey = buildCacheKey()
    val targetDirectory = File(filesDir, "lesson_content/$resourceKey/$cacheKey")
    val markerFile = File(targetDirectory, ".ready")
    // The entry name is checked before any network work, so one that points outside the directory
    // fails at once.
    val entryFile = resolveEntryFile(targetDirectory, contentEntry)

    if (markerFile.exists() && entryFile.exists()) {
      updateWebZipProgress("正在打开本地资源...")
      return PreparedWebZip(targetDirectory.canonicalFile, entryFile)
    }

    // Wiping first removes leftovers from an interrupted extraction or a different package under
    // the same key.
    targetDirectory.deleteRecursively()
    targetDirectory.mkdirs()

    val zipFile = File(targetDirectory, "content.zip")
    downloadToFile(contentUrl, zipFile)
    val totalEntries = countZipEntries(zipFile)
    // The entry count is the divisor for unzip percentages, so an empty package is rejected here
    // before any division by zero.
    if (totalEntries <= 0) throw IllegalStateException("资源包为空")
    unzip(zipFile, targetDirectory, totalEntries)
    zipFile.delete()

    if (!entryFile.exists()) {
      val entryHint = if (contentEntry == "index.html") {
        "index.html"
      } else {
        "入口文件 " + contentEntry
      }
      throw IllegalStateException("资源包中缺少" + entryHint + "，请联系管理员")
    }

    // The marker holds a timestamp, but only its existence is ever checked.
    markerFile.writeText(System.currentTimeMillis().toString())
    return PreparedWebZip(targetDirectory.canonicalFile, entryFile)
  }

  /**
   * Canonicalizing resolves ".." and symlinks before comparing. For example, "../x.html" resolves
   * outside the root and throws. An entry equal to the root itself is allowed.
   */
  private fun resolveEntryFile(targetDir: File, entryName: String): File {
    val targetRoot = targetDir.canonicalFile
    val entryFile = File(targetDir, entryName).canonicalFile
    val rootPath = targetRoot.path
    val entryPath = entryFile.path
    // Adding the separator stops a sibling such as ".../v1x" from passing as a prefix match for
    // ".../v1".
    if (entryPath != rootPath && !entryPath.startsWith(rootPath + File.separator)) {
      throw IllegalStateException("入口文件路径不合法，请联系管理员")
    }
    return entryFile
  }

  /**
   * A version is sanitized into a safe folder name; for example, "2.0 beta/1" becomes
   * "2.0_beta_1". Without one, the URL's hash is used and may be negative, such as "-12345", so a
   * different URL gets a different folder.
   */
  private fun buildCacheKey(): String {
    val versionPart = contentVersion.trim().takeIf { it.isNotEmpty() }
    return if (versionPart != null) {
      versionPart.replace(Regex("[^A-Za-z0-9._-]"), "_")
    } else {
      contentUrl.hashCode().toString()
    }
  }

  /**
   * Clears the old progress references before building the screen, then stores the new ones. The
   * bar starts indeterminate until a percent arrives.
   */
  private fun showWebZipProgress() {
    immersiveLandscapeEnabled = true
    webZipStageText = null
    webZipPercentText = null
    webZipProgressBar = null

    val root = FrameLayout(this).apply {
      setBackgroundColor(Color.rgb(10, 17, 31))
    }
    val content = LinearLayout(this).apply {
      gravity = Gravity.CENTER
      orientation = LinearLayout.VERTICAL
      setPadding(dp(28), dp(28), dp(28), dp(28))
    }
    val titleView = TextView(this).apply {
      ellipsize = TextUtils.TruncateAt.END
      gravity = Gravity.CENTER
      maxLines = 1
      text = titleText
      textSize = 18f
      setTextColor(Color.WHITE)
      typeface = Typeface.DEFAULT_BOLD
    }
    val stageView = TextView(this).apply {
      gravity = Gravity.CENTER
      text = "正在准备网页资源..."
      textSize = 15f
      setTextColor(Color.rgb(197, 208, 232))
    }
    val progressBar = ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal).apply {
      isIndeterminate = true
      max = 100
      progressTintList = ColorStateList.valueOf(Color.rgb(0, 181, 174))
      progressBackgroundTintList = ColorStateList.valueOf(Color.argb(88, 255, 255, 255))
      indeterminateTintList = ColorStateList.valueOf(Color.rgb(0, 181, 174))
    }
    val percentView = TextView(this).apply {
      gravity = Gravity.CENTER
      text = ""
      textSize = 14f
      setTextColor(Color.rgb(135, 244, 239))
      typeface = Typeface.DEFAULT_BOLD
    }

    webZipStageText = stageView
    webZipPercentText = percentView
    webZipProgressBar = progressBar

    content.addView(titleView, LinearLayout.LayoutParams(
      ViewGroup.LayoutParams.MATCH_PARENT,
      ViewGroup.LayoutParams.WRAP_CONTENT,
    ))
    content.addView(stageView, LinearLayout.LayoutParams(
      ViewGroup.LayoutParams.MATCH_PARENT,
      ViewGroup.LayoutParams.WRAP_CONTENT,
    ).apply {
      topMargin = dp(18)
    })
    content.addView(progressBar, LinearLayout.LayoutParams(
      ViewGroup.LayoutParams.MATCH_PARENT,
      dp(18),
    ).apply {
      topMargin = dp(20)
    })
    content.addView(percentView, LinearLayout.LayoutParams(
      ViewGroup.LayoutParams.MATCH_PARENT,
      ViewGroup.LayoutParams.WRAP_CONTENT,
    ).apply {
      topMargin = dp(12)
    })

    root.addView(content, FrameLayout.LayoutParams(
      ViewGroup.LayoutParams.MATCH_PARENT,
      ViewGroup.LayoutParams.WRAP_CONTENT,
      Gravity.CENTER,
    ))
    setContentView(root)
    enterImmersiveLandscape()
  }

  /**
   * Safe to call from any thread because it posts to the UI thread. A null percent makes the bar
   * indeterminate and blanks the label; otherwise the value is clamped, so 137 shows as 100%.
   */
  private fun updateWebZipProgress(stage: String, progressPercent: Int? = null) {
    runOnUiThread {
      webZipStageText?.text = stage
      webZipProgressBar?.isIndeterminate = progressPercent == null
      if (progressPercent == null) {
        webZipPercentText?.text = ""
      } else {
        val coercedPercent = progressPercent.coerceIn(0, 100)
        webZipProgressBar?.progress = coercedPercent
        webZipPercentText?.text = "$coercedPercent%"
      }
    }
  }

  /**
   * Times out after 15 s on connect and 30 s per read. A non-2xx status throws with its code, and
   * showWebZip shows that message.
   */
  private fun downloadToFile(urlValue: String, target: File) {
    updateWebZipProgress("正在连接资源包...")
    val connection = URL(urlValue).openConnection() as HttpURLConnection
    connection.connectTimeout = 15_000
    connection.readTimeout = 30_000
    connection.instanceFollowRedirects = true
    try {
      if (connection.responseCode !in 200..299) {
        throw IllegalStateException("资源下载失败：HTTP ${connection.responseCode}")
      }
      // An unknown or zero Content-Length becomes −1, which keeps the bar indeterminate for the
      // whole download.
      val totalBytes = connection.contentLengthLong.takeIf { it > 0 } ?: -1L
      var copiedBytes = 0L
      val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
      updateWebZipProgress("正在下载资源包...", if (totalBytes > 0) 0 else null)
      BufferedInputStream(connection.inputStream).use { input ->
        BufferedOutputStream(FileOutputStream(target)).use { output ->
          while (true) {
            val read = input.read(buffer)
            if (read == -1) break
            output.write(buffer, 0, read)
            copiedBytes += read
            if (totalBytes > 0) {
              // One UI update is posted per buffer read. For example, 3,000,000 of 12,000,000
              // bytes gives 25.
              val progressPercent = ((copiedBytes * 100) / totalBytes).toInt().coerceIn(0, 100)
              updateWebZipProgress("正在下载资源包...", progressPercent)
            }
          }
        }
      }
    } finally {
      // The connection is released in finally even when the status check or the copy throws.
      connection.disconnect()
    }
  }

  /**
   * A full pass that reads each entry header without writing anything, only to get the total used
   * for percentages.
   */
  private fun countZipEntries(zipFile: File): Int {
    updateWebZipProgress("正在检查资源包...")
    var count = 0
    ZipInputStream(BufferedInputStream(FileInputStream(zipFile))).use { zip ->
      while (zip.nextEntry != null) {
        count += 1
        zip.closeEntry()
      }
    }
    return count
  }

  /**
   * A second pass over the zip. Each entry must resolve inside the target root, and one that does
   * not aborts the whole preparation with no marker written. The percent here is processed /
   * total; for example, 3 of 8 gives 37.
   */
  private fun unzip(zipFile: File, targetDir: File, totalEntries: Int) {
    updateWebZipProgress("正在解压资源包...", 0)
    val targetRoot = targetDir.canonicalFile
    var processedEntries = 0
    ZipInputStream(BufferedInputStream(FileInputStream(zipFile))).use { zip ->
      while (true) {
        val entry = zip.nextEntry ?: break
        // Uses the same containment rule as resolveEntryFile, applied to every entry name.
        val outputFile = File(targetDir, entry.name).canonicalFile
        val rootPath = targetRoot.path
        val outputPath = outputFile.path
        if (outputPath != rootPath && !outputPath.startsWith(rootPath + File.separator)) {
          throw IllegalStateException("资源包路径不合法")
        }

        if (entry.isDirectory) {
          outputFile.mkdirs()
        } else {
          // Parent folders are created here because a zip may list files without matching
          // directory entries.
          outputFile.parentFile?.mkdirs()
          BufferedOutputStream(FileOutputStream(outputFile)).use { output ->
            zip.copyTo(output)
          }
        }
        zip.closeEntry()
        processedEntries += 1
        updateWebZipProgress(
          "正在解压资源包...",
          ((processedEntries * 100) / totalEntries).coerceIn(0, 100),
        )
      }
    }
  }

  /**
   * Needs lessonId, apiBaseUrl, authToken and progressPath; if any is blank it only shows a toast.
   * Otherwise it POSTs a fixed JSON body on a new thread. Success means a 2xx status, and any
   * exception counts as failure.
   */
  private fun completeLesson(successMessage: String) {
    if (lessonId.isBlank() || apiBaseUrl.isBlank() || authToken.isBlank() || progressPath.isBlank()) {
      Toast.makeText(this, "课节完成状态无法同步", Toast.LENGTH_SHORT).show()
      return
    }

    Thread {
      val success = runCatching {
        // Joins base and path with exactly one slash, whatever slashes each side has. For example,
        // "lessons/7" becomes "/lessons/7" after a base stripped of trailing slashes.
        val path = progressPath.let { if (it.startsWith("/")) it else "/$it" }
        val url = URL(apiBaseUrl.trimEnd('/') + path)
        val connection = (url.openConnection() as HttpURLConnection).apply {
          requestMethod = "POST"
          connectTimeout = 12_000
          readTimeout = 12_000
          setRequestProperty("Authorization", "Bearer $authToken")
          setRequestProperty("Content-Type", "application/json")
          doOutput = true
        }

        val body = "{\"type\":\"learning_completed\"}"
        connection.outputStream.use { output ->
          output.write(body.toByteArray(Charsets.UTF_8))
        }

        val succeeded = connection.responseCode in 200..299
        val response = runCatching {
          // The body is read only to pass along on success. A null error stream or a failed read
          // yields an empty string.
          val stream = if (succeeded) connection.inputStream else connection.errorStream
          stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }.orEmpty()
        }.getOrDefault("")
        connection.disconnect()
        if (succeeded) {
          // Only a 2xx response forwards the server body, with the lesson id and resource kind.
          LessonContentBridgeModule.emitLessonCompleted(lessonId, response, resourceKind)
        }
        succeeded
      }.getOrDefault(false)

      // The result toast is posted back to the UI thread because this block runs on the worker
      // thread.
      runOnUiThread {
        Toast.makeText(
          this,
          if (success) successMessage else "课节完成同步失败",
          Toast.LENGTH_SHORT,
        ).show()
      }
    }.start()
  }

  /**
   * Called from the bridge thread, so even the rejection toast goes through runOnUiThread. The
   * payload is only shape-checked, not parsed, and is then sent unchanged. A success reports
   * through the same lesson-completed event.
   */
  private fun completeExam(payloadJson: String) {
    if (
      examAttemptsPath.isBlank() ||
      payloadJson.toByteArray(Charsets.UTF_8).size > MAX_EXAM_PAYLOAD_BYTES ||
      !payloadJson.trimStart().startsWith("{")
    ) {
      runOnUiThread {
        Toast.makeText(this, "考试完成数据不合法", Toast.LENGTH_SHORT).show()
      }
      return
    }

    Thread {
      val success = runCatching {
        val path = examAttemptsPath.let { if (it.startsWith("/")) it else "/$it" }
        val url = URL(apiBaseUrl.trimEnd('/') + path)
        val connection = (url.openConnection() as HttpURLConnection).apply {
          requestMethod = "POST"
          connectTimeout = 12_000
          readTimeout = 12_000
          setRequestProperty("Authorization", "Bearer $authToken")
          setRequestProperty("Content-Type", "application/json")
          doOutput = true
        }

        connection.outputStream.use { output ->
          output.write(payloadJson.toByteArray(Charsets.UTF_8))
        }

        // Uses the same 2xx rule and response handling as completeLesson.
        val succeeded = connection.responseCode in 200..299
        val response = runCatching {
          val stream = if (succeeded) connection.inputStream else connection.errorStream
          stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }.orEmpty()
        }.getOrDefault("")
        connection.disconnect()
        if (succeeded) {
          LessonContentBridgeModule.emitLessonCompleted(lessonId, response, resourceKind)
        }
        succeeded
      }.getOrDefault(false)

      runOnUiThread {
        Toast.makeText(this, if (success) "考试记录已保存" else "考试记录保存失败", Toast.LENGTH_SHORT).show()
      }
    }.start()
  }

  /**
   * Every exit goes through here: system back, both on-screen back buttons, and the bridge's
   * trackExit and goBack. This records the analytics exit before finish.
   */
  private fun closeLesson() {
    analyticsSession.exit(this, lessonId, contentVersion, resourceKind)
    finish()
  }

  /**
   * The entry file must lie inside rootDirectory for buildWebZipEntryUrl's relative path to
   * contain no "..".
   */
  private data class PreparedWebZip(val rootDirectory: File, val entryFile: File)

  inner class LessonJavascriptBridge {
    @JavascriptInterface
    fun trackEvent(payloadJson: String) {
      runOnUiThread {
        analyticsSession.track(this@LessonContentActivity, payloadJson, lessonId, contentVersion, resourceKind)
      }
    }

    @JavascriptInterface
    fun trackNodeEnter(nodeId: String) {
      // JSONObject escapes the node id. Routing through trackEvent gives node events the same
      // handling as page events.
      trackEvent(JSONObject().put("eventName", "node_enter").put("nodeId", nodeId).toString())
    }

    @JavascriptInterface
    fun trackNodeComplete(nodeId: String) {
      trackEvent(JSONObject().put("eventName", "node_complete").put("nodeId", nodeId).toString())
    }

    @JavascriptInterface
    fun setBackVisible(visible: Boolean) {
      runOnUiThread {
        webBackButton?.visibility = if (visible) View.VISIBLE else View.GONE
      }
    }

    @JavascriptInterface
    fun trackExit() {
      runOnUiThread {
        closeLesson()
      }
    }

    @JavascriptInterface
    fun goBack() {
      // An alias, so pages using either name close the lesson the same way.
      trackExit()
    }

    @JavascriptInterface
    fun completeLesson() {
      // The qualified call reaches the activity method, which syncs completion and shows this
      // message on success.
      this@LessonContentActivity.completeLesson("课节完成状态已同步")
    }

    @JavascriptInterface
    fun completeExam(payloadJson: String) {
      // Without the qualifier this call would resolve to the bridge method itself, since both take
      // one String.
      this@LessonContentActivity.completeExam(payloadJson)
    }
  }

  /**
   * While dragging, only the elapsed label follows the thumb; the real seek happens on release.
   * For example, progress 250 of a 200,000 ms video shows 50,000 ms, which is "00:50".
   */
  private inner class VideoSeekBarListener(
    private val videoView: VideoView,
  ) : SeekBar.OnSeekBarChangeListener {
    override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
      if (fromUser) {
        elapsedText?.text = formatVideoTime(
          ((videoView.duration.toLong() * progress) / 1000).toInt()
        )
      }
    }

    override fun onStartTrackingTouch(seekBar: SeekBar?) {
      // Cancels the hide timer so the controls stay visible for the whole drag.
      isUserSeeking = true
      videoHandler.removeCallbacks(hideVideoControlsRunnable)
    }

    override fun onStopTrackingTouch(seekBar: SeekBar?) {
      val duration = videoView.duration
      if (duration > 0 && seekBar != null) {
        // Computed as Long so a long video cannot overflow Int before dividing by 1000.
        videoView.seekTo(((seekBar.progress.toLong() * duration) / 1000).toInt())
      }
      isUserSeeking = false
      updatePlayPauseButton()
      scheduleHideVideoControls()
    }
  }

  companion object {
    /**
     * WebViewAssetLoader path handlers require a prefix that starts and ends with "/".
     */
    private const val WEB_ZIP_PATH_PREFIX = "/lesson-content/"
    /**
     * 1048576 bytes is 1 MiB, the largest exam payload completeExam will send.
     */
    private const val MAX_EXAM_PAYLOAD_BYTES = 1048576
  }
}
