// Stand-ins for React Native's com.facebook.react.bridge classes (React Native is the host here;
// see README). WritableMap is a plain map that the JavaScript side reads with toHashMap().
package com.facebook.react.bridge

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.os.Handler
import android.os.Looper
import com.facebook.react.modules.core.DeviceEventManagerModule.RCTDeviceEventEmitter
import java.util.concurrent.CopyOnWriteArrayList

class WritableMap {
  private val map = LinkedHashMap<String, Any?>()

  fun putString(key: String, value: String?) { map[key] = value }
  fun putBoolean(key: String, value: Boolean) { map[key] = value }
  fun putDouble(key: String, value: Double) { map[key] = value }
  fun putInt(key: String, value: Int) { map[key] = value }
  fun putNull(key: String) { map[key] = null }
  fun toHashMap(): HashMap<String, Any?> = HashMap(map)
}

object Arguments {
  @JvmStatic
  fun createMap(): WritableMap = WritableMap()
}

interface Promise {
  fun resolve(value: Any?)
  fun reject(code: String, message: String?)
  fun reject(code: String, throwable: Throwable?)
  fun reject(code: String, message: String?, throwable: Throwable?)
}

@Target(AnnotationTarget.FUNCTION)
annotation class ReactMethod

interface NativeModule {
  fun getName(): String
  fun invalidate()
}

interface LifecycleEventListener {
  fun onHostResume()
  fun onHostPause()
  fun onHostDestroy()
}

abstract class ReactContextBaseJavaModule(private val reactContext: ReactApplicationContext) : NativeModule {
  fun getReactApplicationContext(): ReactApplicationContext = reactContext

  protected val currentActivity: Activity?
    get() = reactContext.currentActivity

  open fun getConstants(): Map<String, Any>? = null

  override fun invalidate() {}
}

class ReactApplicationContext(base: Context) : ContextWrapper(base) {
  var currentActivity: Activity? = null
    private set
  internal val nativeModules = LinkedHashMap<String, NativeModule>()
  private val listeners = CopyOnWriteArrayList<LifecycleEventListener>()
  /** Events the native side emitted, in order, as the JavaScript side receives them. */
  val emittedEvents = CopyOnWriteArrayList<Pair<String, Any?>>()
  private val emitter = object : RCTDeviceEventEmitter {
    override fun emit(eventName: String, data: Any?) { emittedEvents.add(eventName to data) }
  }

  /**
   * Only adds the listener; React Native also resumes a listener added while the host is already
   * resumed.
   */
  fun addLifecycleEventListener(listener: LifecycleEventListener) { listeners.add(listener) }

  /**
   * Always true here; React Native gives false when no instance is running.
   */
  fun hasActiveReactInstance(): Boolean = true

  /**
   * Casts the one emitter to any interface, so only RCTDeviceEventEmitter works and its events go
   * to emittedEvents; React Native returns a proxy for the asked JavaScript module.
   */
  fun <T> getJSModule(jsInterface: Class<T>): T = jsInterface.cast(emitter)

  fun getNativeModule(name: String): NativeModule? = nativeModules[name]

  val nativeModuleNames: Set<String>
    get() = nativeModules.keys

  fun onHostResume(activity: Activity) {
    currentActivity = activity
    listeners.forEach { it.onHostResume() }
  }

  fun onHostPause() = listeners.forEach { it.onHostPause() }

  fun onHostDestroy() {
    currentActivity = null
    listeners.forEach { it.onHostDestroy() }
  }
}

object UiThreadUtil {
  private val handler = Handler(Looper.getMainLooper())

  @JvmStatic
  fun runOnUiThread(runnable: Runnable) {
    handler.post(runnable)
  }
}
