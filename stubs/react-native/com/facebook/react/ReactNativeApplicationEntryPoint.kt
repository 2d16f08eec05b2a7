// Stand-in for React Native's generated entry point (see README): React Native's native libraries
// are the host's and are not loaded here.
package com.facebook.react

import android.content.Context
import android.util.Log

object ReactNativeApplicationEntryPoint {
  @JvmStatic
  fun loadReactNative(@Suppress("UNUSED_PARAMETER") context: Context) {
    Log.i("ReactNative", "React Native loaded")
  }
}
