/*
 * Downloads an APK update from an allow-listed HTTPS host into the app cache, checks its ZIP
 * structure, hands it to the system package installer and reports progress to JavaScript as
 * events. downloadAndInstall validates the URL, claims the single inFlight slot and works on a
 * background thread. It either reuses a cached valid APK or downloads to a .part file through
 * downloadWithLineFallback and renames it into place. installApkFile then runs on the main thread.
 * When unknown-source installs are not allowed, it parks the file in pendingInstallFile and opens
 * settings, and onHostResume finishes the install once permission is granted.
 */
package com.belvitia

import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import androidx.core.content.FileProvider
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.LifecycleEventListener
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.modules.core.DeviceEventManagerModule
import java.io.File
import java.io.FileOutputStream
import java.io.RandomAccessFile
import java.net.URI
import java.security.MessageDigest
import java.util.Locale
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import okhttp3.Dns
import okhttp3.OkHttpClient
import okhttp3.Request

class LsApkInstallerModule(
  private val reactContext: ReactApplicationContext
) : ReactContextBaseJavaModule(reactContext), LifecycleEventListener {

  /**
   * Set only when install permission is missing, and cleared by onHostResume or onHostDestroy;
   * volatile so a write on one thread is seen on another.
   */
  @Volatile private var pendingInstallFile: File? = null
  private val mainHandler = Handler(Looper.getMainLooper())
  /**
   * Claimed by downloadAndInstall and released on every exit path, either just before a reject or
   * on the main thread just before the installer launch.
   */
  private val inFlight = AtomicBoolean(false)
  companion object {
    const val NAME = "LsApkInstaller"
    const val PROGRESS_EVENT = "LsApkDownloadProgress"

    // Compared against the lowercased URL host by exact match, so a subdomain that is not listed
    // is rejected.
    private val ALLOWED_HOSTS =
      setOf("h5.updates.example", "www.updates.example", "updates.example", "storage.googleapis.com")

    // Line destinations tried after the current DNS override; null means the default resolver.
    private val FALLBACK_DESTINATIONS = listOf("203.0.113.10", "203.0.113.20", null)

    // Reject tiny/error bodies and truncated APKs.
    private const val MIN_APK_BYTES = 1_000_000L
  }

  init {
    reactContext.addLifecycleEventListener(this)
  }

  override fun getName(): String = NAME

  override fun onHostResume() {
    // Acts only when an install is parked and, on API 26+, the user has now granted unknown-source
    // installs; below API 26 the pending file is kept.
    val pending = pendingInstallFile ?: return
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
    if (!reactContext.packageManager.canRequestPackageInstalls()) return
    // Cleared before posting so a second resume cannot launch the installer twice for the same
    // file.
    pendingInstallFile = null
    mainHandler.post {
      try {
        launchPackageInstaller(pending)
      } catch (_: Throwable) {
        // no-op
      }
    }
  }

  override fun onHostPause() {}

  override fun onHostDestroy() {
    pendingInstallFile = null
  }

  @ReactMethod fun addListener(eventName: String) {}

  @ReactMethod fun removeListeners(count: Int) {}

  @ReactMethod
  fun downloadAndInstall(url: String, promise: Promise) {
    val trimmed = url.trim()
    // The host is null unless the URL parses and uses https; a URI parse exception also maps to
    // null, so both cases end in E_INVALID_URL.
    val host =
      try {
        val parsed = URI(trimmed)
        if (parsed.scheme.equals("https", ignoreCase = true)) {
          parsed.host?.lowercase(Locale.ROOT)
        } else null
      } catch (_: Throwable) {
        null
      }
    if (host == null || !ALLOWED_HOSTS.contains(host)) {
      promise.reject("E_INVALID_URL", "Disallowed update URL")
      return
    }

    // Atomically claims the single download slot; a second call while one runs is rejected with
    // E_BUSY rather than queued.
    if (!inFlight.compareAndSet(false, true)) {
      promise.reject("E_BUSY", "Download already in progress")
      return
    }

    Thread {
      try {
        val updatesDir = File(reactContext.cacheDir, "apk-updates")
        if (!updatesDir.exists()) {
          updatesDir.mkdirs()
        }

        // Keyed on the whole URL, so a cached APK is only reused for the URL it came from.
        val urlKey = MessageDigest.getInstance("SHA-256").digest(trimmed.toByteArray()).take(8).joinToString("") { "%02x".format(it) }
        // The name is 16 hex characters from the first 8 digest bytes, a dash, then the sanitized
        // last path segment.
        val fileName = "$urlKey-${sanitizeFileName(trimmed)}"
        val apkFile = File(updatesDir, fileName)
        val partFile = File(updatesDir, "${fileName}.part")

        // A finished earlier download that still passes the checks is installed with no network
        // access, and progress jumps straight to 100.
        if (isValidApkFile(apkFile)) {
          emitProgress(100, apkFile.length(), apkFile.length())
          mainHandler.post {
            try {
              inFlight.set(false)
              installApkFile(apkFile)
              promise.resolve(true)
            } catch (e: Throwable) {
              promise.reject("E_INSTALL", e.message ?: "Failed to start installer", e)
            }
          }
          return@Thread
        }
        // A leftover .part is never resumed, so every download starts from byte zero.
        if (partFile.exists()) {
          partFile.delete()
        }

        emitProgress(0, 0L, 0L)

        // If every endpoint fails, the last error is thrown into the outer catch as E_DOWNLOAD; a
        // false result or a failed recheck is rejected here.
        val ok = downloadWithLineFallback(trimmed, partFile)
        if (!ok || !isValidApkFile(partFile)) {
          if (partFile.exists()) {
            partFile.delete()
          }
          inFlight.set(false)
          promise.reject("E_DOWNLOAD", "APK download incomplete or corrupted")
          return@Thread
        }
        if (apkFile.exists()) {
          apkFile.delete()
        }
        if (!partFile.renameTo(apkFile)) {
          partFile.copyTo(apkFile, overwrite = true)
          partFile.delete()
        }
        // Deletes every other file in the directory, including APKs cached for other URLs, so only
        // the newest update stays on disk.
        updatesDir.listFiles()?.forEach { file ->
          if (file.name != apkFile.name) {
            try {
              file.delete()
            } catch (_: Throwable) {
              // best-effort cleanup
            }
          }
        }

        emitProgress(100, apkFile.length(), apkFile.length())

        // Resolving true means the installer or the settings screen was started, not that the app
        // was installed.
        mainHandler.post {
          try {
            inFlight.set(false)
            installApkFile(apkFile)
            promise.resolve(true)
          } catch (e: Throwable) {
            promise.reject("E_INSTALL", e.message ?: "Failed to launch installer", e)
          }
        }
      } catch (e: Throwable) {
        // Catches setup errors, the rethrown download error and rename or copy errors, and frees
        // the slot before rejecting.
        inFlight.set(false)
        promise.reject("E_DOWNLOAD", e.message ?: "Download failed", e)
      }
    }.start()
  }

  /**
   * Download `url` into `destPart`, trying the current DNS override first and then
   * each fallback destination until one succeeds. Verifies Content-Length against
   * bytes actually written so a truncated body is treated as a failure and the
   * next destination is tried.
   *
   * Returns true on success. On failure, [destPart] is left deleted and the last
   * error is rethrown so the caller can reject the promise.
   */
  private fun downloadWithLineFallback(url: String, destPart: File): Boolean {
    val override = LsLineDns.override
    // The set keeps insertion order and drops duplicates: the current override comes first, then
    // the fallbacks. An override that is null or equal to a fallback is tried only once, at the
    // front.
    val endpoints = LinkedHashSet<String?>()
    endpoints.add(override)
    endpoints.addAll(FALLBACK_DESTINATIONS)
    var lastError: Throwable? = null
    for (endpoint in endpoints) {
      try {
        val dns: Dns = if (endpoint == override) LsLineDns else LsLineDns.forDestination(endpoint)
        // A new client is built for each attempt so that each one uses its own resolver.
        val httpClient = OkHttpClient.Builder()
          .dns(dns)
          .followRedirects(true)
          .followSslRedirects(true)
          .connectTimeout(12, TimeUnit.SECONDS)
          .readTimeout(45, TimeUnit.SECONDS)
          .build()
        val request =
          Request.Builder()
            .url(url)
            .header("Accept", "application/vnd.android.package-archive, application/octet-stream, */*")
            .build()
        httpClient.newCall(request).execute().use { response ->
          if (!response.isSuccessful) {
            throw IllegalStateException("HTTP ${response.code}")
          }
          val body = response.body ?: throw IllegalStateException("Empty response body")
          // This is -1 when the server sends no Content-Length; that case uses the estimated total
          // below and skips the short-read check.
          val totalBytes = body.contentLength()
          var receivedBytes = 0L
          var lastProgressPercent = -1
          var lastProgressEmitMs = 0L
          body.byteStream().use { input ->
            FileOutputStream(destPart).use { output ->
              val buffer = ByteArray(32 * 1024)
              var n: Int
              while (input.read(buffer).also { n = it } != -1) {
                output.write(buffer, 0, n)
                receivedBytes += n
                val nowMs = System.currentTimeMillis()
                // With no length, progress assumes 60,000,000 bytes and stops at 95, so 30,000,000
                // bytes gives 50. With a length it stops at 99, so 100 is sent only after the
                // caller has validated the file.
                val percent =
                  if (totalBytes <= 0L) {
                    val approxTotal = 60_000_000L
                    ((receivedBytes * 100L) / approxTotal).toInt().coerceIn(0, 95)
                  } else {
                    ((receivedBytes * 100L) / totalBytes).toInt().coerceIn(0, 99)
                  }
                // Emits only on a changed percent and only if 100 ms have passed or the value is 0
                // or at least 99, so the first and last steps are never throttled away.
                if (
                  percent != lastProgressPercent &&
                  (nowMs - lastProgressEmitMs >= 100L || percent == 0 || percent >= 99)
                ) {
                  lastProgressPercent = percent
                  lastProgressEmitMs = nowMs
                  emitProgress(percent, receivedBytes, if (totalBytes > 0L) totalBytes else 0L)
                }
              }
              output.flush()
            }
          }
          // Verify completeness before treating this as a success.
          if (totalBytes > 0L && receivedBytes != totalBytes) {
            throw IllegalStateException("Short read: $receivedBytes of $totalBytes bytes")
          }
          if (!isValidApkFile(destPart)) {
            throw IllegalStateException("Downloaded file is not a valid APK")
          }
        }
        return true
      } catch (t: Throwable) {
        lastError = t
        // The partial file is removed so the next endpoint writes a fresh one from the start.
        if (destPart.exists()) {
          try { destPart.delete() } catch (_: Throwable) {}
        }
      }
    }
    lastError?.let { throw it }
    return false
  }

  /**
   * On API 26+ without unknown-source permission, this parks the file and opens the per-app
   * settings screen, and the install continues from onHostResume.
   */
  private fun installApkFile(apkFile: File) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      val canInstall =
        try {
          reactContext.packageManager.canRequestPackageInstalls()
        } catch (_: Throwable) {
          // If the permission check itself throws, the installer is launched directly.
          true
        }

      if (!canInstall) {
        pendingInstallFile = apkFile
        try {
          val settingsIntent =
            Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:${reactContext.packageName}"))
          settingsIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
          val activity = reactContext.currentActivity
          if (activity != null) {
            activity.startActivity(settingsIntent)
          } else {
            reactContext.startActivity(settingsIntent)
          }
          return
        } catch (_: Throwable) {
          // fall back to launching the package installer
        }
      }
    }

    launchPackageInstaller(apkFile)
  }

  private fun launchPackageInstaller(apkFile: File) {
    val authority = "${reactContext.packageName}.fileprovider"
    // getUriForFile throws unless a FileProvider with this authority is configured with a path
    // that covers the file.
    val uri = FileProvider.getUriForFile(reactContext, authority, apkFile)

    val intent =
      Intent(Intent.ACTION_VIEW).apply {
        setDataAndType(uri, "application/vnd.android.package-archive")
        addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
      }

    val activity = reactContext.currentActivity
    if (activity != null) {
      activity.startActivity(intent)
    } else {
      reactContext.startActivity(intent)
    }
  }

  private fun emitProgress(percent: Int, received: Long, total: Long) {
    try {
      if (!reactContext.hasActiveReactInstance()) {
        return
      }
      val params = Arguments.createMap()
      // Byte counts go out as doubles because the bridge map has no long setter.
      params.putInt("percent", percent.coerceIn(0, 100))
      params.putDouble("received", received.toDouble())
      params.putDouble("total", total.toDouble())
      reactContext
        .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
        .emit(PROGRESS_EVENT, params)
    } catch (_: Throwable) {
      // Emitting progress must never break the download pipeline.
    }
  }

  private fun sanitizeFileName(url: String): String {
    val raw = url.substringAfterLast('/').substringBefore('?').substringBefore('#').trim()
    val cleaned = raw.replace(Regex("[^A-Za-z0-9._-]"), "")
    return if (cleaned.endsWith(".apk", ignoreCase = true) && cleaned.length >= 8) {
      cleaned
    } else {
      "App-update.apk"
    }
  }

  private fun isValidApkFile(file: File): Boolean {
    // Accepts a file of at least MIN_APK_BYTES whose first four bytes are the ZIP
    // local-file-header signature and whose tail holds an end-of-central-directory signature; any
    // I/O error counts as invalid.
    if (!file.exists() || !file.isFile) return false
    val size = file.length()
    if (size < MIN_APK_BYTES) return false
    try {
      RandomAccessFile(file, "r").use { raf ->
        val header = ByteArray(4)
        raf.readFully(header)
        if (
          header[0] != 0x50.toByte() ||
          header[1] != 0x4B.toByte() ||
          header[2] != 0x03.toByte() ||
          header[3] != 0x04.toByte()
        ) {
          return false
        }
        // Android APKs must carry a ZIP end-of-central-directory record.
        val tailSize = minOf(size, 65_558L).toInt()
        val tail = ByteArray(tailSize)
        raf.seek(size - tailSize)
        raf.readFully(tail)
        // Scans backwards from the last offset where a full 22-byte record fits, so the match
        // nearest the end wins and i + 3 stays in bounds.
        for (i in tailSize - 22 downTo 0) {
          if (
            tail[i] == 0x50.toByte() &&
            tail[i + 1] == 0x4B.toByte() &&
            tail[i + 2] == 0x05.toByte() &&
            tail[i + 3] == 0x06.toByte()
          ) {
            return true
          }
        }
        return false
      }
    } catch (_: Throwable) {
      return false
    }
  }
}
