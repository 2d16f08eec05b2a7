// Stand-ins for React Native's ViewManager and ThemedReactContext (React Native is the host here;
// see README): the host calls createView when the JavaScript side renders a component.
package com.facebook.react.uimanager

import android.content.Context
import android.content.ContextWrapper
import android.view.View
import com.facebook.react.bridge.ReactApplicationContext

class ThemedReactContext(val reactApplicationContext: ReactApplicationContext, base: Context) : ContextWrapper(base)

abstract class ViewManager<T : View, C> {
  abstract fun getName(): String

  protected abstract fun createViewInstance(context: ThemedReactContext): T

  fun createView(context: ThemedReactContext): T = createViewInstance(context)
}
