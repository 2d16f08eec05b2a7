// Stand-in for React Native's WebSocketModule (React Native is the host here; see README).
package com.facebook.react.modules.websocket

import com.facebook.react.modules.network.CustomClientBuilder

object WebSocketModule {
  /** Applied by the host to each client it builds for a WebSocket. */
  var clientBuilder: CustomClientBuilder? = null
    private set

  @JvmStatic
  fun setCustomClientBuilder(builder: CustomClientBuilder?) {
    clientBuilder = builder
  }
}
