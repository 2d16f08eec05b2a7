/*
 * Runs the APK updater against a local HTTPS server addressed by an updates host name. Progress
 * events, the detour through the unknown-sources settings screen, the content URI handed to the
 * installer, fresh downloads for new URLs, refused URLs, failed downloads and the busy guard are
 * all checked here. The server's queue and request count show how many downloads each call made.
 */
package com.belvitia

import android.content.Intent
import android.provider.Settings
import com.facebook.react.bridge.WritableMap
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.SocketPolicy
import okio.Buffer
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.ByteArrayOutputStream
import java.util.concurrent.TimeUnit
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlin.random.Random

@RunWith(RobolectricTestRunner::class)
class LsApkInstallerTest {
  /**
   * Builds a zip with one 1.2 MB entry of random bytes; the seed of 1 makes every call produce the
   * same archive.
   */
  private fun apk(): Buffer {
    val bytes = ByteArrayOutputStream()
    ZipOutputStream(bytes).use { zip ->
      zip.putNextEntry(ZipEntry("classes.dex"))
      zip.write(Random(1).nextBytes(1_200_000))
    }
    return Buffer().write(bytes.toByteArray())
  }

  /** J14: an update on an allowed host is downloaded, checked and handed to the package installer. */
  @Test
  fun downloadsAndInstallsAnUpdate() {
    val controller = launch()
    val activity = controller.get()
    val installer = module<LsApkInstallerModule>("LsApkInstaller")
    val server = httpsServer()
    val base = "https://updates.example:${server.port}"
    try {
      // With installs from unknown sources not allowed, the call still resolves true but first
      // opens the settings screen for this package.
      shadowOf(app.packageManager).setCanRequestPackageInstalls(false)
      server.enqueue(MockResponse().setBody(apk()))
      assertEquals(true, js { installer.downloadAndInstall("$base/App-2.0.apk", it) }.value)
      val progress = reactContext.emittedEvents.map { (name, data) ->
        assertEquals("LsApkDownloadProgress", name)
        (data as WritableMap).toHashMap()["percent"] as Int
      }
      // Progress starts at 0, ends at 100 and never goes down.
      assertEquals(listOf(0, 100), listOf(progress.first(), progress.last()))
      assertEquals(progress.sorted(), progress)
      val settings = shadowOf(activity).nextStartedActivity
      assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.action)
      assertEquals("package:com.belvitia", settings.dataString)

      // Once permission is granted, returning to the activity continues the pending install with a
      // view intent on a file-provider URI whose file name carries a 16 hex character prefix.
      shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
      controller.pause().resume()
      shadowOf(activity.mainLooper).idle()
      val install = shadowOf(activity).nextStartedActivity
      assertEquals(Intent.ACTION_VIEW, install.action)
      assertEquals("application/vnd.android.package-archive", install.type)
      assertEquals(true, install.dataString!!.matches(Regex("content://com.belvitia.fileprovider/apk_updates/[0-9a-f]{16}-App-2.0.apk")))

      // A newer update under the same file name, or under the default name, is downloaded, not taken from the cache.
      for (url in listOf("$base/2.1/App-2.0.apk", "$base/latest?v=2.1", "$base/latest?v=2.2")) {
        val asked = server.requestCount
        server.enqueue(MockResponse().setBody(apk()))
        assertEquals(url, true, js { installer.downloadAndInstall(url, it) }.value)
        assertEquals(url, asked + 1, server.requestCount)
      }

      // Plain http, a host outside the allowed set and a string that is not a URL are all refused
      // with E_INVALID_URL.
      for (url in listOf("http://updates.example/App-2.0.apk", "https://evil.example/App-2.0.apk", "not a url")) {
        assertEquals(url, "E_INVALID_URL", js { installer.downloadAndInstall(url, it) }.code)
      }

      // Each of the three fallback destinations asks again; none gives the whole APK.
      repeat(3) { server.enqueue(MockResponse().setBody(apk()).setSocketPolicy(SocketPolicy.DISCONNECT_DURING_RESPONSE_BODY)) }
      assertEquals("E_DOWNLOAD", js { installer.downloadAndInstall("$base/App-2.1.apk", it) }.code)
      // A body of zeros arrives whole but fails the check on each of the three attempts, so the
      // result is still E_DOWNLOAD.
      repeat(3) { server.enqueue(MockResponse().setBody(Buffer().write(ByteArray(1_200_000)))) }
      assertEquals("E_DOWNLOAD", js { installer.downloadAndInstall("$base/App-2.2.apk", it) }.code)

      // The one-second header delay keeps the first download running while the second call arrives
      // and gets E_BUSY; the first one still completes.
      server.enqueue(MockResponse().setBody(apk()).setHeadersDelay(1, TimeUnit.SECONDS))
      val first = JsPromise().also { installer.downloadAndInstall("$base/App-2.3.apk", it) }
      assertEquals("E_BUSY", js { installer.downloadAndInstall("$base/App-2.4.apk", it) }.code)
      assertEquals(true, first.await().value)
    } finally {
      server.shutdown()
    }
  }
}
