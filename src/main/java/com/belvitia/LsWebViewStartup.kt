/*
 * Starts WebView initialisation asynchronously on one background thread. It publishes the outcome
 * through the ready future: true on success, false when the startup call throws. The activity's
 * startup gate and the pause module read that future. The executor is shut down after the first
 * outcome, so later calls to start cannot schedule work.
 */
package com.belvitia

import android.content.Context
import android.os.Process
import android.os.SystemClock
import android.util.Log
import androidx.webkit.WebViewCompat
import androidx.webkit.WebViewStartUpConfig
import androidx.webkit.WebViewStartUpResult
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

object LsWebViewStartup {
  internal val executor: ExecutorService = Executors.newSingleThreadExecutor { runnable ->
    Thread(runnable, "ls-webview-startup").apply {
      // A daemon thread does not keep the process's JVM alive.
      isDaemon = true
    }
  }
  val ready = CompletableFuture<Boolean>()

  fun start(context: Context) {
    val started = SystemClock.elapsedRealtime()
    executor.execute {
      // Lowers this thread's priority so the startup work competes less with the UI thread.
      Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND)
      try {
        // The same executor is handed to the startup config, so the callback can run on it before
        // shutdown is called there.
        WebViewCompat.startUpWebView(
          context.applicationContext,
          WebViewStartUpConfig.Builder(executor).build(),
          object : WebViewCompat.WebViewStartUpCallback {
            override fun onSuccess(result: WebViewStartUpResult) {
              Log.i(
                "LSWVSTART",
                "ready elapsedMs=${SystemClock.elapsedRealtime() - started} uiMs=${result.totalTimeInUiThreadMillis} maxUiTaskMs=${result.maxTimePerTaskInUiThreadMillis}",
              )
              ready.complete(true)
              executor.shutdown()
            }
          },
        )
      } catch (_: Exception) {
        // Only exceptions thrown synchronously by startUpWebView land here. Completing ready with
        // false lets waiters proceed without async startup.
        Log.w("LSWVSTART", "async startup unavailable; existing WebView fallback")
        ready.complete(false)
        executor.shutdown()
      }
    }
  }
}
