// Stand-in for the PackageList that React Native's Gradle plugin generates (see README): the
// autolinked libraries are not in this repo, so the list starts empty.
package com.facebook.react

import android.app.Application

class PackageList(@Suppress("UNUSED_PARAMETER") application: Application) {
  val packages: MutableList<ReactPackage> = ArrayList()
}
