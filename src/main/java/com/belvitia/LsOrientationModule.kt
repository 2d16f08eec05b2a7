/*
 * Exposes screen orientation, immersive mode and display refresh rate to JavaScript as the
 * LsOrientation module. Both setters need a current activity and reject with E_NO_ACTIVITY without
 * one. They then do their work on the UI thread and settle the promise from there, so the promise
 * settles only after the window change has run. The two getters read state on the calling thread
 * and fall back to fixed defaults, portrait and 60 Hz, when no activity is attached, so they never
 * reject.
 */
package com.belvitia

import android.app.Activity
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.os.Build
import android.view.Window
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod

class LsOrientationModule(private val reactContext: ReactApplicationContext) :
  ReactContextBaseJavaModule(reactContext) {
  override fun getName() = "LsOrientation"

  @ReactMethod
  fun setOrientation(orientation: String, promise: Promise) {
    val activity: Activity = reactContext.currentActivity ?: run {
      promise.reject("E_NO_ACTIVITY", "Current activity is null")
      return
    }

    activity.runOnUiThread {
      try {
        // Lowercasing makes the match case-insensitive, so "Landscape" locks to landscape, and an
        // unknown value still resolves true instead of rejecting.
        when (orientation.lowercase()) {
          "portrait" -> {
            activity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
          }
          "landscape" -> {
            activity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
          }
          else -> {
            // Any other value leaves the orientation unspecified
            activity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
          }
        }
        promise.resolve(true)
      } catch (e: Throwable) {
        promise.reject("E_ORIENTATION_FAILED", e.message, e)
      }
    }
  }

  @ReactMethod
  fun setImmersive(on: Boolean, promise: Promise) {
    val activity: Activity = reactContext.currentActivity ?: run {
      promise.reject("E_NO_ACTIVITY", "Current activity is null")
      return
    }

    activity.runOnUiThread {
      try {
        val window: Window = activity.window
        val decorView = window.decorView

        // Content fits the system windows only when not immersive
        WindowCompat.setDecorFitsSystemWindows(window, !on)

        val controller = WindowInsetsControllerCompat(window, decorView)
        if (on) {
          // Status and navigation bars are hidden together in one call by combining their type
          // masks.
          controller.hide(WindowInsetsCompat.Type.statusBars() or WindowInsetsCompat.Type.navigationBars())
          // With this behavior an edge swipe shows the bars only temporarily, after which they
          // hide again and immersive mode stays on.
          controller.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
        } else {
          controller.show(WindowInsetsCompat.Type.statusBars() or WindowInsetsCompat.Type.navigationBars())
          WindowCompat.setDecorFitsSystemWindows(window, true)
        }
        promise.resolve(true)
      } catch (e: Throwable) {
        promise.reject("E_IMMERSIVE_FAILED", e.message, e)
      }
    }
  }

  @ReactMethod
  fun getOrientation(promise: Promise) {
    val activity: Activity? = reactContext.currentActivity
    // With no activity this reports portrait rather than failing, so a caller cannot tell a
    // detached module from a real portrait screen.
    if (activity == null) {
      promise.resolve("portrait")
      return
    }

    val config = activity.resources.configuration
    // Anything other than landscape, including an undefined orientation, is reported as portrait.
    val isLandscape = config.orientation == Configuration.ORIENTATION_LANDSCAPE
    promise.resolve(if (isLandscape) "landscape" else "portrait")
  }

  @ReactMethod
  fun getDisplayRefreshRate(promise: Promise) {
    val activity: Activity? = reactContext.currentActivity
    if (activity == null) {
      promise.resolve(60.0)
      return
    }

    try {
      // Activity.display is available only from API 30 (R), so older releases fall back to the
      // window manager's default display.
      val display = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
        activity.display
      } else {
        @Suppress("DEPRECATION")
        activity.windowManager.defaultDisplay
      }
      // A null display also yields 60; the rate is a float in Hz, widened to Double for the
      // bridge.
      val refreshRate = display?.refreshRate ?: 60f
      promise.resolve(refreshRate.toDouble())
    } catch (e: Throwable) {
      // Fallback to default 60Hz on any error
      promise.resolve(60.0)
    }
  }
}
