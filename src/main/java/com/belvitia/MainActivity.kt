/*
 * Hosts the React Native UI. On creation it picks the fastest display mode at the current
 * resolution and hints the root surface's frame rate. It forwards intents carrying data as auth
 * redirects, and copies two specific extras into the launch options. The delegate's loadApp does
 * not load directly: it hands super.loadApp to LsStartupGate together with the WebView ready
 * future, a main-thread executor, a cancellable delayed scheduler and an activity liveness check.
 */
package com.belvitia

import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import com.facebook.react.ReactActivity
import com.facebook.react.ReactActivityDelegate
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint
import com.facebook.react.defaults.DefaultReactActivityDelegate
import java.util.concurrent.Executor

class MainActivity : ReactActivity() {

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    requestHighestRefreshRate()
  }

  private fun requestHighestRefreshRate() {
    try {
      // Activity.display exists from API 30 (R). Older releases use the deprecated default
      // display.
      val display = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
        display
      } else {
        @Suppress("DEPRECATION")
        windowManager.defaultDisplay
      }
      val modes = display?.supportedModes ?: return
      if (modes.isEmpty()) return
      val current = display.mode
      var best = current
      // Starts from the current rate, or 60 when there is no current mode, so only strictly faster
      // modes win. For example, current 60Hz with 90Hz and 120Hz at the same size ends at 120Hz.
      var bestRate = current?.refreshRate ?: 60f
      for (mode in modes) {
        // Modes at another physical resolution are skipped so the rate rises without changing
        // resolution. With no current mode, any size qualifies.
        if ((current == null || (mode.physicalWidth == current.physicalWidth && mode.physicalHeight == current.physicalHeight)) &&
          mode.refreshRate > bestRate
        ) {
          best = mode
          bestRate = mode.refreshRate
        }
      }
      // Writes only when the choice differs from the mode already requested. The attributes copy
      // must be assigned back for the window to apply it.
      if (best != null && best.modeId != window.attributes.preferredDisplayModeId) {
        val attrs = window.attributes
        attrs.preferredDisplayModeId = best.modeId
        window.attributes = attrs
        Log.i(
          "LSDISPLAY",
          "requested display mode id=${best.modeId} rate=${best.refreshRate}Hz (${best.physicalWidth}x${best.physicalHeight})",
        )
      }
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
        // Posted so the root surface control is looked up after the decor view has been laid out.
        window.decorView.post {
          try {
            val surface = window.decorView.rootSurfaceControl ?: return@post
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
              try {
                // setFrameRate is found by reflection. If the three-argument form cannot be found
                // or invoked, the two-argument form is tried with the same rate.
                surface.javaClass
                  .getMethod("setFrameRate", Float::class.javaPrimitiveType, Int::class.javaPrimitiveType, Int::class.javaPrimitiveType)
                  .invoke(surface, bestRate, 0, 1)
                Log.i("LSDISPLAY", "requested surface frame rate API 31 ${bestRate}Hz")
              } catch (_: Throwable) {
                surface.javaClass
                  .getMethod("setFrameRate", Float::class.javaPrimitiveType, Int::class.javaPrimitiveType)
                  .invoke(surface, bestRate, 0)
                Log.i("LSDISPLAY", "requested surface frame rate via reflection ${bestRate}Hz")
              }
            } else {
              surface.javaClass
                .getMethod("setFrameRate", Float::class.javaPrimitiveType, Int::class.javaPrimitiveType)
                .invoke(surface, bestRate, 0)
              Log.i("LSDISPLAY", "requested surface frame rate via reflection ${bestRate}Hz")
            }
          } catch (_: Throwable) {
            // The surface frame rate hint is best effort.
          }
        }
      }
    } catch (e: Throwable) {
      Log.w("LSDISPLAY", "failed to request highest refresh rate: ${e.message}")
    }
  }


  override fun getMainComponentName(): String = "BelviTia"

  override fun onNewIntent(intent: Intent) {
    super.onNewIntent(intent)
    // Replaces the stored intent so later reads of intent see this one.
    setIntent(intent)
    val data = intent.data
    if (data != null) {
      // Any intent with a data URI is forwarded as an auth redirect.
      GoogleCctModule.onAuthRedirect(data)
    }
  }

  override fun createReactActivityDelegate(): ReactActivityDelegate {
    return object : DefaultReactActivityDelegate(
        this,
        mainComponentName,
        DefaultNewArchitectureEntryPoint.getFabricEnabled()) {
      override fun loadApp(appKey: String) {
        val started = SystemClock.elapsedRealtime()
        val handler = Handler(Looper.getMainLooper())
        // The scheduler posts the action after the delay and returns a Runnable that removes it
        // again. The last lambda checks that the activity is neither destroyed nor finishing, and
        // the trailing block performs the real load.
        LsStartupGate.launch(LsWebViewStartup.ready, Executor(handler::post), { action, delay ->
          handler.postDelayed(action, delay)
          Runnable { handler.removeCallbacks(action) }
        }, {
          !this@MainActivity.isDestroyed && !this@MainActivity.isFinishing
        }) {
          Log.i(
            "LSWVSTART",
            "surface elapsedMs=${SystemClock.elapsedRealtime() - started} startupDone=${LsWebViewStartup.ready.isDone}",
          )
          super.loadApp(appKey)
        }
      }

      override fun getLaunchOptions(): Bundle? {
        // Returns null, meaning no launch options, unless ls_arm_network is present or
        // ls_force_session_end is non-empty.
        val source = intent?.extras ?: return null
        val armNetworkPresent = source.containsKey("ls_arm_network")
        val endAfterLogin = source.getString("ls_force_session_end")
        if (!armNetworkPresent && endAfterLogin.isNullOrEmpty()) return null
        return Bundle().apply {
          if (armNetworkPresent) {
            // Presence decides inclusion, so an explicit false extra is still passed on as false.
            putBoolean("ls_arm_network", source.getBoolean("ls_arm_network", false))
          }
          if (!endAfterLogin.isNullOrEmpty()) putString("ls_force_session_end", endAfterLogin)
        }
      }
    }
  }
}
