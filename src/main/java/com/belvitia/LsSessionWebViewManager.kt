/*
 * Registers a variant of the community WebView manager under its own name, sharing all its
 * behavior except initial visibility.
 */
package com.belvitia

import android.view.View
import com.facebook.react.uimanager.ThemedReactContext
import com.reactnativecommunity.webview.RNCWebViewManager
import com.reactnativecommunity.webview.RNCWebViewWrapper

/** LSSHELL: WebView manager whose web view is created invisible. */
class LsSessionWebViewManager : RNCWebViewManager() {
    override fun getName() = "LsSessionWebView"

    /**
     * INVISIBLE still takes part in layout, unlike GONE.
     */
    override fun createViewInstance(context: ThemedReactContext): RNCWebViewWrapper =
        super.createViewInstance(context).also { it.webView.visibility = View.INVISIBLE }
}
