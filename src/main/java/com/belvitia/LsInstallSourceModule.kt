package com.belvitia

import android.os.Build
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod

// Exposes which package installed this app to the JS layer.
class LsInstallSourceModule(
  private val reactContext: ReactApplicationContext
) : ReactContextBaseJavaModule(reactContext) {

  override fun getName(): String = "LsInstallSource"

  // Resolves with the package that installed this app (e.g. "com.android.vending"
  // for Google Play), or null if undetermined.
  @ReactMethod
  fun getInstaller(promise: Promise) {
    try {
      val pm = reactContext.packageManager
      val pkg = reactContext.packageName
      val installer =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
          pm.getInstallSourceInfo(pkg).installingPackageName
        } else {
          @Suppress("DEPRECATION")
          pm.getInstallerPackageName(pkg)
        }
      promise.resolve(installer)
    } catch (_: Throwable) {
      promise.resolve(null)
    }
  }
}
