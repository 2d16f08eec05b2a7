/*
 * Launches the main activity on a tall screen with several display modes, then checks what startup
 * leaves behind: the React surface and its launch options, the WebView startup future, the chosen
 * display mode and the shared OkHttp setup that routes through LsLineDns. It ends by completing a
 * Custom Tab sign-in through a redirect intent.
 */
package com.belvitia

import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.Display
import com.facebook.react.modules.network.NetworkingModule
import com.facebook.react.modules.network.OkHttpClientProvider
import com.facebook.react.modules.websocket.WebSocketModule
import okhttp3.OkHttpClient
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDisplayManager
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1080dp-h2400dp")
class MainActivityTest {
  /** J1 and J2: the app starts as Android starts it, and a sign-in redirect reaches the Custom Tab module. */
  @Test
  fun startsTheAppAndHandsTheAuthRedirectOn() {
    // Modes 1 to 3 share one size and mode 4 is faster but smaller; the expected choice is mode 2,
    // the fastest of the three at that size.
    ShadowDisplayManager.setSupportedModes(
      Display.DEFAULT_DISPLAY,
      Display.Mode(1, 1080, 2400, 60f), Display.Mode(2, 1080, 2400, 120f),
      Display.Mode(3, 1080, 2400, 90f), Display.Mode(4, 720, 1600, 144f),
    )
    // The intent's extras reach the React surface as launch options, with their types kept.
    val controller = launch(Intent(Intent.ACTION_MAIN).putExtra("ls_arm_network", false).putExtra("ls_force_session_end", "x"))
    val activity = controller.get()

    val (component, options) = activity.reactActivityDelegate.surface!!
    assertEquals("BelviTia", component)
    assertEquals(false, options!!.getBoolean("ls_arm_network", true))
    assertEquals("x", options.getString("ls_force_session_end"))
    assertTrue(LsWebViewStartup.ready.isDone)
    assertTrue(ShadowLog.getLogsForTag("ReactNative").isNotEmpty())
    assertEquals(2, activity.window.attributes.preferredDisplayModeId)

    val client = OkHttpClientProvider.createClient()
    // Every client from the factory uses the line DNS and its pool, and all of them share one
    // dispatcher that allows 16 requests per host.
    assertSame(LsLineDns, client.dns)
    assertSame(LsLineDns.pool, client.connectionPool)
    assertEquals(16, client.dispatcher.maxRequestsPerHost)
    assertSame(client.dispatcher, OkHttpClientProvider.createClient().dispatcher)
    assertEquals(listOf(8_000, 20_000, 20_000), listOf(client.connectTimeoutMillis, client.readTimeoutMillis, client.pingIntervalMillis))
    // The networking and WebSocket builders are customized to use that same pool.
    for (customizer in listOf(NetworkingModule.clientBuilder!!, WebSocketModule.clientBuilder!!)) {
      assertSame(LsLineDns.pool, OkHttpClient.Builder().also { customizer.apply(it) }.build().connectionPool)
    }

    val signIn = JsPromise()
    module<GoogleCctModule>("LSGoogleCct").signIn("client", "nonce", "longstock://auth", signIn)
    val state = Uri.parse(shadowOf(activity).nextStartedActivity.dataString).getQueryParameter("state")
    controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("longstock://auth#id_token=tok&state=$state")))
    assertEquals(mapOf("idToken" to "tok"), signIn.await().map)
    // Idles once more so that work posted after the sign-in settles runs inside the test.
    shadowOf(Looper.getMainLooper()).idle()
  }
}
