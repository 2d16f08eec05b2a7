/*
 * Checks three modules that act on the running activity: orientation, immersive bars and refresh
 * rate; counting, pausing and resuming the window's WebViews; and the installer source. Two of the
 * tests then destroy the activity to show the fallbacks, which are defaults for reads and
 * E_NO_ACTIVITY or -1 for actions.
 */
package com.belvitia

import android.content.pm.ActivityInfo
import android.view.View
import android.view.WindowInsets
import com.facebook.react.uimanager.ThemedReactContext
import com.reactnativecommunity.webview.RNCWebViewWrapper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LsOrientationTest {
  /** J12: orientation, immersive bars and refresh rate of the running activity, and without one. */
  @Test
  fun setsOrientationImmersiveAndReadsTheDisplay() {
    val controller = launch()
    val activity = controller.get()
    val orientation = module<LsOrientationModule>("LsOrientation")
    // Words match regardless of case, and a word that is not known unlocks the orientation.
    for ((word, requested) in listOf(
      "Portrait" to ActivityInfo.SCREEN_ORIENTATION_PORTRAIT,
      "landscape" to ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE,
      "sideways" to ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED,
    )) {
      assertEquals(true, js { orientation.setOrientation(word, it) }.value)
      assertEquals(requested, activity.requestedOrientation)
    }
    assertEquals("portrait", js { orientation.getOrientation(it) }.value)
    // The reported orientation follows the configuration, so changing the qualifiers changes it
    // without any new request.
    RuntimeEnvironment.setQualifiers("+land")
    assertEquals("landscape", js { orientation.getOrientation(it) }.value)

    // Immersive mode hides both status and navigation bars, and turning it off asks for both
    // again.
    val bars = WindowInsets.Type.statusBars() or WindowInsets.Type.navigationBars()
    assertEquals(true, js { orientation.setImmersive(true, it) }.value)
    assertEquals(0, activity.window.insetsController!!.requestedVisibleTypes and bars)
    js { orientation.setImmersive(false, it) }
    assertEquals(bars, activity.window.insetsController!!.requestedVisibleTypes and bars)

    shadowOf(activity.display).setRefreshRate(90f)
    assertEquals(90.0, js { orientation.getDisplayRefreshRate(it) }.value)

    // With no activity, reads fall back to portrait and 60 Hz, while the setters reject.
    controller.pause().stop().destroy()
    assertEquals("portrait", js { orientation.getOrientation(it) }.value)
    assertEquals(60.0, js { orientation.getDisplayRefreshRate(it) }.value)
    assertEquals("E_NO_ACTIVITY", js { orientation.setOrientation("portrait", it) }.code)
    assertEquals("E_NO_ACTIVITY", js { orientation.setImmersive(true, it) }.code)
  }
}

@RunWith(RobolectricTestRunner::class)
class LsWebViewPauseTest {
  /** J11: the session web view is created invisible, and the WebViews in the window are counted, paused and resumed. */
  @Test
  fun countsPausesAndResumesWebViews() {
    val controller = launch()
    val activity = controller.get()
    val pause = module<LsWebViewPause>("LsWebViewPause")
    val manager = app.reactHost.viewManagers.single { it.getName() == "LsSessionWebView" }
    val wrapper = manager.createView(ThemedReactContext(reactContext, activity)) as RNCWebViewWrapper
    // The session web view manager creates its WebView invisible.
    assertEquals(View.INVISIBLE, wrapper.webView.visibility)
    // Only WebViews in the activity's window are counted, so the count stays at zero until the
    // wrapper becomes the content view.
    assertEquals(0, js { pause.count(it) }.value)
    activity.setContentView(wrapper)
    assertEquals(1, js { pause.count(it) }.value)
    assertEquals(1, js { pause.pauseAll(it) }.value)
    assertEquals(1, js { pause.resumeAll(it) }.value)
    // ready reports the current value of the startup future.
    assertEquals(LsWebViewStartup.ready.get(), js { pause.ready(it) }.value)
    controller.pause().stop().destroy()
    // -1 means there is no window to look in.
    assertEquals(-1, js { pause.count(it) }.value)
  }
}

@RunWith(RobolectricTestRunner::class)
class LsInstallSourceTest {
  /** J13: the package that installed the app, null when there is none. */
  @Test
  fun reportsTheInstaller() {
    launch()
    val source = module<LsInstallSourceModule>("LsInstallSource")
    // Robolectric records no installer by default, which gives null.
    assertNull(js { source.getInstaller(it) }.value)
    shadowOf(app.packageManager).setInstallSourceInfo(app.packageName, "com.android.vending", "com.android.vending")
    assertEquals("com.android.vending", js { source.getInstaller(it) }.value)
  }
}
