/*
 * Exposes to JavaScript a readiness check and process-wide pausing and resuming of WebView timers.
 * ready forwards the outcome of the background WebView startup future. pauseAll and resumeAll run
 * on the UI thread, act through one lazily created WebView held in pauseWebView, and resolve with
 * the number of WebViews under the current activity's window. That handle is destroyed and cleared
 * when the host is destroyed, so the next call builds a fresh one.
 */
package com.belvitia

import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import com.facebook.react.bridge.LifecycleEventListener
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.UiThreadUtil

class LsWebViewPause(private val ctx: ReactApplicationContext) : ReactContextBaseJavaModule(ctx), LifecycleEventListener {

  init {
    // Registration is what makes onHostDestroy reach this module.
    ctx.addLifecycleEventListener(this)
  }

  override fun getName(): String = "LsWebViewPause"

  override fun onHostResume() {}

  override fun onHostPause() {}

  // The handle may be built on the activity, so it goes with the activity.
  override fun onHostDestroy() {
    pauseWebView?.destroy()
    pauseWebView = null
  }

  @ReactMethod
  fun ready(promise: Promise) {
    // Resolves true only when startup completed with true. A false result or an exceptional
    // completion (value null) resolves false, so this promise is never rejected.
    LsWebViewStartup.ready.whenComplete { value, _ -> promise.resolve(value == true) }
  }

  /**
   * Created lazily and reused until the host is destroyed. pauseTimers and resumeTimers act on all
   * WebViews in the process, so this instance only serves as a handle.
   */
  private var pauseWebView: WebView? = null

  private fun ensureWebView(): WebView {
    val existing = pauseWebView
    if (existing != null) return existing

    // Falls back to the application context when no activity is attached.
    val context = ctx.currentActivity ?: ctx.applicationContext
    val view = WebView(context)
    pauseWebView = view
    return view
  }

  private fun countWebViews(): Int {
    return try {
      // A result of -1 means there is no activity window or the walk failed, which keeps it
      // distinct from a real count of 0.
      val root = ctx.currentActivity?.window?.decorView ?: return -1
      // Iterative walk from the decor view, so deep hierarchies need no recursion.
      val stack = ArrayDeque<View>()
      stack.addLast(root)
      var count = 0
      while (stack.isNotEmpty()) {
        val view = stack.removeLast()
        if (view is WebView) count += 1
        if (view is ViewGroup) {
          for (index in 0 until view.childCount) stack.addLast(view.getChildAt(index))
        }
      }
      count
    } catch (_: Throwable) {
      -1
    }
  }

  @ReactMethod
  fun count(promise: Promise) {
    // View access and WebView creation belong on the UI thread, so the work is posted there and
    // the promise settles from it.
    UiThreadUtil.runOnUiThread {
      try {
        promise.resolve(countWebViews())
      } catch (e: Exception) {
        promise.reject("LSWVPAUSE_COUNT", e)
      }
    }
  }

  @ReactMethod
  fun pauseAll(promise: Promise) {
    UiThreadUtil.runOnUiThread {
      try {
        ensureWebView().pauseTimers()
        // The count covers WebViews in the current window only, while the pause itself is
        // process-wide.
        promise.resolve(countWebViews())
      } catch (e: Exception) {
        promise.reject("LSWVPAUSE_PAUSE", e)
      }
    }
  }

  @ReactMethod
  fun resumeAll(promise: Promise) {
    UiThreadUtil.runOnUiThread {
      try {
        ensureWebView().resumeTimers()
        promise.resolve(countWebViews())
      } catch (e: Exception) {
        promise.reject("LSWVPAUSE_RESUME", e)
      }
    }
  }
}
