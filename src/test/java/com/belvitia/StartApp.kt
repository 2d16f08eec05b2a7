/*
 * Launches the app's main activity under Robolectric with the ls_arm_network extra set, then
 * prints the component and launch options its delegate started and the names of the registered
 * native modules and view managers.
 */
package com.belvitia

import android.content.Intent
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog

/** Starts the app as Android would (README: the start command); not one of the tests. */
@RunWith(RobolectricTestRunner::class)
class StartApp {
  @Test
  fun start() {
    // Log lines captured before this point are printed first; after the next line, new logs go
    // straight to stdout.
    ShadowLog.getLogs().forEach { println("${it.tag}: ${it.msg}") }
    ShadowLog.stream = System.out
    val activity = launch(Intent(Intent.ACTION_MAIN).putExtra("ls_arm_network", true)).get()
    val (component, options) = activity.reactActivityDelegate.surface!!
    println("started component $component with launch options ${options?.keySet()?.associateWith { options.get(it) }}")
    println("native modules: ${reactContext.nativeModuleNames.joinToString()}")
    println("view managers: ${app.reactHost.viewManagers.joinToString { it.getName() }}")
  }
}
