/*
 * Helpers that let Robolectric tests call native modules the way JavaScript does. JsPromise keeps
 * the first settlement and idles the main looper until it arrives, and js wraps a call and waits
 * for it. launch starts the main activity and idles until React has a surface. Modules are found
 * by name on the app's current React context, so launch has to run before module or reactContext
 * is used.
 */
package com.belvitia

import android.content.Intent
import android.os.Looper
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.WritableMap
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/** The JavaScript side's view of a promise: what it settled with, the main looper run until then. */
class JsPromise : Promise {
  private val latch = CountDownLatch(1)
  @Volatile var value: Any? = null
  @Volatile var code: String? = null

  /**
   * A resolved WritableMap is stored as a plain map so that map and equality checks work; any
   * other value is kept as given.
   */
  override fun resolve(value: Any?) = settle(null, (value as? WritableMap)?.toHashMap() ?: value)
  override fun reject(code: String, message: String?) = settle(code, message)
  override fun reject(code: String, throwable: Throwable?) = settle(code, throwable?.message)
  override fun reject(code: String, message: String?, throwable: Throwable?) = settle(code, message)

  private fun settle(code: String?, value: Any?) {
    // Only the first settlement counts; later resolve or reject calls return without changing code
    // or value.
    if (latch.count == 0L) return
    this.code = code
    this.value = value
    latch.countDown()
  }

  val settled get() = latch.count == 0L

  /**
   * Module callbacks posted to the main looper run only when it is idled, so the loop alternates
   * idling with a 5 ms wait on the latch and throws if nothing settles within 15 s by default.
   */
  fun await(ms: Long = 15_000): JsPromise {
    val end = System.currentTimeMillis() + ms
    while (!settled && System.currentTimeMillis() < end) {
      shadowOf(Looper.getMainLooper()).idle()
      latch.await(5, TimeUnit.MILLISECONDS)
    }
    check(settled) { "promise never settled" }
    return this
  }

  /** The resolved map's entries. */
  val map get() = @Suppress("UNCHECKED_CAST") (value as Map<String, Any?>)
}

fun js(call: (Promise) -> Unit): JsPromise = JsPromise().also(call).await()

val app get() = RuntimeEnvironment.getApplication() as MainApplication

val reactContext: ReactApplicationContext get() = app.reactHost.currentReactContext!!

@Suppress("UNCHECKED_CAST")
fun <T> module(name: String): T = reactContext.getNativeModule(name) as T

/** Android starts MainActivity from its launcher intent; runs until the deferred loadApp fired. */
fun launch(intent: Intent = Intent(Intent.ACTION_MAIN)): ActivityController<MainActivity> {
  val controller = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
  val end = System.currentTimeMillis() + 15_000
  // setup alone does not give a surface, because it is set by work deferred on the main looper;
  // the loop idles until the surface appears or 15 s pass.
  while (controller.get().reactActivityDelegate.surface == null && System.currentTimeMillis() < end) {
    shadowOf(Looper.getMainLooper()).idle()
    Thread.sleep(5)
  }
  return controller
}

/** An HTTPS server on this machine holding the certificate that the tests' trust store trusts. */
fun httpsServer(address: String = "127.0.0.1", port: Int = 0): okhttp3.mockwebserver.MockWebServer {
  val password = "localhost".toCharArray()
  val keys = java.security.KeyStore.getInstance("PKCS12")
  JsPromise::class.java.getResourceAsStream("/localhost.p12").use { keys.load(it, password) }
  val managers = javax.net.ssl.KeyManagerFactory.getInstance("SunX509").apply { init(keys, password) }
  val tls = javax.net.ssl.SSLContext.getInstance("TLS").apply { init(managers.keyManagers, null, null) }
  return okhttp3.mockwebserver.MockWebServer().apply {
    // false means the server does not tunnel through a proxy; port 0 below lets the system pick a
    // free port.
    useHttps(tls.socketFactory, false)
    start(java.net.InetAddress.getByName(address), port)
  }
}
