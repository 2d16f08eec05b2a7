// Stand-in for React Native's ReactApplication (React Native is the host here; see README).
package com.facebook.react

interface ReactApplication {
  val reactHost: ReactHost
}
