// Stand-in for React Native's DeviceEventManagerModule (React Native is the host here; see README).
package com.facebook.react.modules.core

object DeviceEventManagerModule {
  interface RCTDeviceEventEmitter {
    fun emit(eventName: String, data: Any?)
  }
}
