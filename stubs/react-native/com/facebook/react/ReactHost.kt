// Stand-in for React Native's ReactHost (React Native is the host here; see README): start() makes
// one ReactApplicationContext with every package's native modules and view managers, once, and
// the activity's lifecycle reaches the context's LifecycleEventListeners.
package com.facebook.react

import android.app.Activity
import android.content.Context
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ViewManager

class ReactHost(private val context: Context, private val packages: List<ReactPackage>) {
  var currentReactContext: ReactApplicationContext? = null
    private set
  val viewManagers = ArrayList<ViewManager<*, *>>()
  private var resumedActivity: Activity? = null

  fun start() {
    if (currentReactContext != null) return
    val reactContext = ReactApplicationContext(context)
    for (pkg in packages) {
      for (module in pkg.createNativeModules(reactContext)) reactContext.nativeModules[module.getName()] = module
      viewManagers.addAll(pkg.createViewManagers(reactContext))
    }
    currentReactContext = reactContext
    resumedActivity?.let { reactContext.onHostResume(it) }
  }

  fun onHostResume(activity: Activity) {
    resumedActivity = activity
    currentReactContext?.onHostResume(activity)
  }

  fun onHostPause() {
    resumedActivity = null
    currentReactContext?.onHostPause()
  }

  fun onHostDestroy() {
    resumedActivity = null
    currentReactContext?.onHostDestroy()
  }
}
