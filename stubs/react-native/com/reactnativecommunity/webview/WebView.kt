// Stand-ins for react-native-webview's RNCWebViewManager and RNCWebViewWrapper (its code needs the
// real React Native; see README): the manager's view is a frame holding a new WebView.
package com.reactnativecommunity.webview

import android.content.Context
import android.webkit.WebView
import android.widget.FrameLayout
import com.facebook.react.uimanager.ThemedReactContext
import com.facebook.react.uimanager.ViewManager

class RNCWebViewWrapper(context: Context, val webView: WebView) : FrameLayout(context) {
  init {
    addView(webView)
  }
}

open class RNCWebViewManager : ViewManager<RNCWebViewWrapper, Any>() {
  override fun getName() = "RNCWebView"

  override fun createViewInstance(context: ThemedReactContext): RNCWebViewWrapper =
    RNCWebViewWrapper(context, WebView(context))
}
