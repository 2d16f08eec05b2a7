/*
 * Checks the store module's storage in preferences and its read-only reports on the carrier, the
 * active transport, the device labels and the WebView package. Network and device state are set
 * through Robolectric shadows before each call, so every assertion pins how one input shape maps
 * to the reported map.
 */
package com.belvitia

import android.content.Context
import android.content.pm.PackageInfo
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import android.telephony.TelephonyManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBuild
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowWebView

/**
 * A getter, so it reads the module from whatever React context is current.
 */
private val store get() = module<LsStoreModule>("LsStore")

@RunWith(RobolectricTestRunner::class)
class LsStoreTest {
  /** J6: values are kept in the app's preferences. */
  @Test
  fun keepsValuesInThePreferences() {
    launch()
    assertEquals(true, js { store.set("session", "abc", it) }.value)
    assertEquals("abc", js { store.get("session", it) }.value)
    // Values land in the ls_shell_store preferences file under the same key the caller gave.
    assertEquals("abc", app.getSharedPreferences("ls_shell_store", Context.MODE_PRIVATE).getString("session", null))
    js { store.remove("session", it) }
    assertNull(js { store.get("session", it) }.value)
    js { store.set("session", "abc", it) }
    // Setting null leaves get returning null, the same result remove gives.
    js { store.set("session", null, it) }
    assertNull(js { store.get("session", it) }.value)
    // A value that is not a string under the key makes get reject with STORE_READ_FAILED instead
    // of returning it.
    app.getSharedPreferences("ls_shell_store", Context.MODE_PRIVATE).edit().putInt("count", 3).commit()
    assertEquals("STORE_READ_FAILED", js { store.get("count", it) }.code)
    assertEquals("prod", store.getConstants()!!["lineConfigVariant"])
  }
}

@RunWith(RobolectricTestRunner::class)
class NetworkVantageTest {
  /** J7: the carrier and the transport of the active network, cellular before wifi before ethernet. */
  @Test
  fun reportsCarrierAndNetworkType() {
    launch()
    val cm = app.getSystemService(ConnectivityManager::class.java)!!
    // Sets the carrier name and the transports of the active network, then returns the reported
    // map.
    fun vantage(carrier: String, vararg transports: Int): Map<String, Any?> {
      shadowOf(app.getSystemService(TelephonyManager::class.java)).setNetworkOperatorName(carrier)
      val caps = ShadowNetworkCapabilities.newInstance()
      transports.forEach { shadowOf(caps).addTransportType(it) }
      shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
      return js { store.getNetworkVantage(it) }.map
    }
    val cellular = NetworkCapabilities.TRANSPORT_CELLULAR
    val wifi = NetworkCapabilities.TRANSPORT_WIFI
    val ethernet = NetworkCapabilities.TRANSPORT_ETHERNET
    // With cellular, wifi and ethernet all present, cellular wins whatever their order, and the
    // carrier name is trimmed.
    assertEquals(mapOf("carrier" to "Vodafone", "networkType" to "cellular"), vantage("  Vodafone ", wifi, cellular, ethernet))
    // A blank carrier name becomes null, and wifi outranks ethernet.
    assertEquals(mapOf("carrier" to null, "networkType" to "wifi"), vantage("  ", ethernet, wifi))
    assertEquals("ethernet", vantage("", ethernet)["networkType"])
    // A transport outside the three named ones gives null.
    assertNull(vantage("", NetworkCapabilities.TRANSPORT_BLUETOOTH)["networkType"])
    // With no active network, both fields are null.
    shadowOf(cm).setActiveNetworkInfo(null)
    assertEquals(mapOf("carrier" to null, "networkType" to null), js { store.getNetworkVantage(it) }.map)
  }
}

@RunWith(RobolectricTestRunner::class)
class DeviceInfoTest {
  /** J8: the device's labels and its WebView package, unknown without one. */
  @Test
  fun reportsDeviceAndWebView() {
    launch()
    ShadowBuild.setManufacturer("Acme")
    ShadowBuild.setModel("Phone 9")
    ShadowBuild.setVersionRelease("15")
    ShadowWebView.setCurrentWebViewPackage(PackageInfo().apply { packageName = "com.android.webview"; versionName = "131.0" })
    // osVersion is compared with Build.VERSION.RELEASE, which the shadow has just set.
    val expected = mapOf(
      "manufacturer" to "Acme", "model" to "Phone 9", "osVersion" to Build.VERSION.RELEASE,
      "webViewPackage" to "com.android.webview", "webViewVersion" to "131.0",
    )
    assertEquals(expected, js { store.getDeviceInfo(it) }.map)
    // Without a WebView package, both WebView fields read unknown.
    ShadowWebView.setCurrentWebViewPackage(null)
    val info = js { store.getDeviceInfo(it) }.map
    assertEquals(listOf("unknown", "unknown"), listOf(info["webViewPackage"], info["webViewVersion"]))
  }
}
