/*
 * Registers the LsWebViewPause native module and the LsSessionWebViewManager view manager with
 * React Native, building new instances bound to the given context on each call.
 */
package com.belvitia

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ViewManager

class LsWebViewPausePackage : ReactPackage {
  override fun createNativeModules(ctx: ReactApplicationContext): List<NativeModule> =
    listOf(LsWebViewPause(ctx))

  override fun createViewManagers(ctx: ReactApplicationContext): List<ViewManager<*, *>> =
    listOf(LsSessionWebViewManager())
}
