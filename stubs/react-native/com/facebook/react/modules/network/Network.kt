// Stand-ins for React Native's networking classes (React Native is the host here; see README):
// createClient() returns the factory's client when one is set, as React Native's networking does.
package com.facebook.react.modules.network

import android.content.Context
import okhttp3.OkHttpClient

fun interface OkHttpClientFactory {
  fun createNewNetworkModuleClient(): OkHttpClient
}

fun interface CustomClientBuilder {
  fun apply(builder: OkHttpClient.Builder)
}

object OkHttpClientProvider {
  private var factory: OkHttpClientFactory? = null

  @JvmStatic
  fun setOkHttpClientFactory(factory: OkHttpClientFactory) {
    this.factory = factory
  }

  @JvmStatic
  fun createClientBuilder(@Suppress("UNUSED_PARAMETER") context: Context): OkHttpClient.Builder = OkHttpClient.Builder()

  @JvmStatic
  fun createClient(): OkHttpClient = factory?.createNewNetworkModuleClient() ?: OkHttpClient()
}

object NetworkingModule {
  /** Applied by the host to each client it builds for fetch and XMLHttpRequest. */
  var clientBuilder: CustomClientBuilder? = null
    private set

  @JvmStatic
  fun setCustomClientBuilder(builder: CustomClientBuilder?) {
    clientBuilder = builder
  }
}
