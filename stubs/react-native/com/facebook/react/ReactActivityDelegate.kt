// Stand-in for React Native's ReactActivityDelegate (React Native is the host here; see README):
// loadApp starts the host and keeps the component with its launch options as the running surface.
package com.facebook.react

import android.os.Bundle

open class ReactActivityDelegate(
  private val activity: ReactActivity,
  private val mainComponentName: String?,
) {
  /** The component the app runs, with its launch options, once loadApp has run. */
  var surface: Pair<String, Bundle?>? = null
    private set

  private val host: ReactHost
    get() = (activity.application as ReactApplication).reactHost

  fun onCreate() {
    mainComponentName?.let { loadApp(it) }
  }

  protected open fun loadApp(appKey: String) {
    host.start()
    surface = appKey to getLaunchOptions()
  }

  protected open fun getLaunchOptions(): Bundle? = null

  fun onResume() = host.onHostResume(activity)

  fun onPause() = host.onHostPause()

  fun onDestroy() = host.onHostDestroy()
}
