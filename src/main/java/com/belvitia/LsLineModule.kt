package com.belvitia

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import okhttp3.Call
import okhttp3.Callback
import okhttp3.ConnectionPool
import okhttp3.CookieJar
import okhttp3.Dispatcher
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import java.io.IOException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit

/**
 * LSLINE bridge (JS `LsLine`) around [LsLineDns].
 */
class LsLineModule(ctx: ReactApplicationContext) : ReactContextBaseJavaModule(ctx) {

    /** In-flight probe calls by JS id (cancel + invalidate, and the 4-call cap). */
    private val probes = ConcurrentHashMap<String, Call>()
    /** Probe-only connection pool (no idle connections, keepAlive 1s) so each
     *  attempt dials fresh. */
    private val probePool = ConnectionPool(0, 1, TimeUnit.SECONDS)
    /** Probe-only dispatcher with at most 4 running calls. */
    private val probeDispatcher = Dispatcher().apply {
        maxRequests = 4
        maxRequestsPerHost = 4
    }

    override fun getName() = "LsLine"

    @ReactMethod
    fun setDestination(destination: String?, promise: Promise) {
        try {
            // null drops the destination (system dns).
            promise.resolve(LsLineDns.setOverride(destination))
        } catch (e: Exception) {
            promise.reject("LSLINE_SET", e)
        }
    }

    @ReactMethod
    fun getDestination(promise: Promise) {
        promise.resolve(LsLineDns.override) // null = system
    }

    /** Fetches `https://<HOST><path>` with ONLY [LsLineDns.HOST] resolved to
     *  [target] via [LsLineDns.forDestination], on an isolated pool and
     *  dispatcher. Redirects are followed only to https on the same host.
     *  Success = 2xx AND the body contains [expect]. Resolves a map with the
     *  result, the latency in ms and, on failure, the reason.
     *  [timeoutMs] bounds connect, read and the whole call. */
    @ReactMethod
    fun probeDestination(
        id: String, target: String?, path: String, expect: String,
        timeoutMs: Double, promise: Promise,
    ) {
        val t0 = System.nanoTime()
        // Only a root-absolute path without query or fragment is accepted.
        if (
            expect.isEmpty() || expect.length > 4096
            || !path.startsWith("/") || path.startsWith("//")
            || path.contains('?') || path.contains('#')
        ) {
            probeResult(t0, promise, false, "content")
            return
        }
        if (probes.size >= 4) { probeResult(t0, promise, false, "network"); return }
        try {
            val ms = timeoutMs.toLong().coerceIn(1, 8_000)
            val client = OkHttpClient.Builder()
                .dns(LsLineDns.forDestination(target))
                // Isolated pool: no connection reuse across probes, so each
                // attempt dials the target fresh.
                .connectionPool(probePool)
                // Small dedicated dispatcher, not the shared default one.
                .dispatcher(probeDispatcher)
                // Never let a probe read or persist cookies.
                .cookieJar(CookieJar.NO_COOKIES)
                // Redirects are followed, but the interceptor below refuses any
                // request that is not https to the same host.
                .followRedirects(true)
                .followSslRedirects(false)
                .addNetworkInterceptor(object : Interceptor {
                    override fun intercept(chain: Interceptor.Chain): Response {
                        val u = chain.request().url
                        if (u.host != LsLineDns.HOST || u.scheme != "https")
                            throw IOException("probe redirect refused")
                        return chain.proceed(chain.request())
                    }
                })
                .connectTimeout(ms, TimeUnit.MILLISECONDS)
                .readTimeout(ms, TimeUnit.MILLISECONDS)
                .callTimeout(ms, TimeUnit.MILLISECONDS)
                .build()
            val call = client.newCall(
                Request.Builder()
                    .url("https://${LsLineDns.HOST}$path")
                    .header("Cache-Control", "no-cache, no-store")
                    .get().build()
            )
            probes[id] = call
            call.enqueue(object : Callback {
                override fun onFailure(call: Call, e: IOException) {
                    probes.remove(id, call)
                    probeResult(
                        t0, promise, false,
                        if (call.isCanceled()) "timeout" else "network"
                    )
                }

                override fun onResponse(call: Call, response: Response) {
                    try {
                        response.use {
                            if (!it.isSuccessful)
                                return probeResult(t0, promise, false, "status")
                            // Bounded peek: the match only needs the head of the body.
                            if (!it.peekBody(1_048_576).string().contains(expect))
                                return probeResult(t0, promise, false, "content")
                            probeResult(t0, promise, true)
                        }
                    } catch (e: IOException) {
                        // peekBody can throw mid-body (stream error/timeout) —
                        // map to a structured result, not a stray throw.
                        probeResult(
                            t0, promise, false,
                            if (call.isCanceled()) "timeout" else "network"
                        )
                    } finally {
                        probes.remove(id, call)
                    }
                }
            })
        } catch (e: Exception) {
            probeResult(t0, promise, false, "network")
        }
    }

    private fun probeResult(
        t0: Long, promise: Promise, ok: Boolean, reason: String? = null
    ) {
        promise.resolve(Arguments.createMap().apply {
            putBoolean("ok", ok)
            putDouble("ms", (System.nanoTime() - t0) / 1_000_000.0)
            if (reason != null) putString("why", reason)
        })
    }

    @ReactMethod
    fun cancelProbe(id: String) {
        probes[id]?.cancel()
    }

    override fun invalidate() {
        for (c in probes.values) c.cancel()
        probes.clear()
        probePool.evictAll()
        super.invalidate()
    }
}
