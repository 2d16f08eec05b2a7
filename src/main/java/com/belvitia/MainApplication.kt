/*
 * Prepares the process before React Native loads. It installs an OkHttp client factory using the
 * shared LsLineDns resolver and pool, starts WebView initialisation in the background, and then
 * calls loadReactNative. The React host, with the autolinked packages plus the app's own ones, is
 * built lazily on first access.
 */
package com.belvitia

import android.app.Application
import com.facebook.react.PackageList
import com.facebook.react.ReactApplication
import com.facebook.react.ReactHost
import com.facebook.react.ReactNativeApplicationEntryPoint.loadReactNative
import com.facebook.react.defaults.DefaultReactHost.getDefaultReactHost
import com.facebook.react.modules.network.OkHttpClientProvider
import okhttp3.Dispatcher
import java.util.concurrent.TimeUnit

class MainApplication : Application(), ReactApplication {

  override val reactHost: ReactHost by lazy {
    val packages = PackageList(this).packages.also {
        it.add(GoogleAuthPackage())
        it.add(LsStorePackage())
        it.add(LsLinePackage())
        it.add(LsWebViewPausePackage())
        it.add(LsOrientationPackage())
        it.add(LsInstallSourcePackage())
        it.add(LsApkInstallerPackage())
    }
    getDefaultReactHost(applicationContext, packages)
  }

  override fun onCreate() {
    super.onCreate()
    // One dispatcher is shared by every client the factory builds, so the limit of 16 concurrent
    // requests per host applies across all of them.
    val dispatcher = Dispatcher().apply { maxRequestsPerHost = 16 }
    OkHttpClientProvider.setOkHttpClientFactory {
      OkHttpClientProvider.createClientBuilder(this)
        .dns(LsLineDns)
        .connectionPool(LsLineDns.pool)
        .dispatcher(dispatcher)
        .connectTimeout(8, TimeUnit.SECONDS)
        .readTimeout(20, TimeUnit.SECONDS)
        .pingInterval(20, TimeUnit.SECONDS)
        .build()
    }
    LsLineDns.installClientCustomizer()
    // Called before loadReactNative so WebView initialisation can overlap React Native loading.
    LsWebViewStartup.start(this)
    loadReactNative(this)
  }
}
