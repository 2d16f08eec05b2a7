package com.belvitia

import android.util.Log
import com.facebook.react.modules.network.CustomClientBuilder
import com.facebook.react.modules.network.NetworkingModule
import com.facebook.react.modules.websocket.WebSocketModule
import okhttp3.ConnectionPool
import okhttp3.Dns
import java.net.InetAddress
import java.net.UnknownHostException

/**
 * LSLINE: resolves [HOST] to a chosen destination (IPv4 literal or hostname)
 * instead of DNS. Only name→address resolution is replaced; the URL, Host
 * header, TLS SNI and certificate validation stay those of [HOST]. Every other
 * host goes through the system resolver.
 */
object LsLineDns : Dns {
    private const val TAG = "LSLINE"
    const val HOST = "web.portal.example"

    /** Current destination (IPv4 literal or hostname). null = system dns. */
    @Volatile
    var override: String? = null
    private set

    /** Shared connection pool; replaced whenever the destination changes. */
    @Volatile
    var pool: ConnectionPool = ConnectionPool()
    private set

    /** Register the [ConnectionPool] supplier on both builders. The pool is read
     *  each time a client is built. */
    fun installClientCustomizer() {
        val customize = CustomClientBuilder { it.connectionPool(pool) }
        NetworkingModule.setCustomClientBuilder(customize)
        WebSocketModule.setCustomClientBuilder(customize)
    }

    /** Activate (ip|host) or deactivate (null / [HOST]). Returns false (no state
     *  change) when the value is neither an IPv4 literal nor a hostname. */
    fun setOverride(target: String?): Boolean {
        val t = target?.trim()
        if (t != null && parseIpv4(t) == null && !isHostname(t)) {
            Log.w(TAG, "setOverride refused: neither an IPv4 literal nor a hostname")
            return false
        }
        // Asking for HOST itself == inactive (system dns).
        val effective = t?.takeUnless { it.equals(HOST, ignoreCase = true) }
        val changed = override != effective
        override = effective
        if (changed) {
            // Fresh pool so connections to the old destination are not reused.
            val old = pool
            pool = ConnectionPool()
            // Evict the old pool off the caller's thread.
            Thread { old.evictAll() }.start()
        }
        Log.i(TAG, "destination ${when { effective == null -> "dns"; parseIpv4(effective) != null -> "ip"; else -> "host" }} changed=$changed")
        return true
    }

    override fun lookup(hostname: String): List<InetAddress> = lookupDestination(hostname, override)

    /** A Dns that forces ONLY [HOST] to this exact target and delegates
     *  everything else to the system resolver, without touching the shared
     *  state. null target ⇒ pure system resolver.
     *  Throws [UnknownHostException] if the target is neither an IPv4 literal nor
     *  a hostname. */
    fun forDestination(target: String?): Dns {
        if (target != null && parseIpv4(target) == null && !isHostname(target)) {
            throw UnknownHostException("invalid line destination")
        }
        return object : Dns {
            override fun lookup(hostname: String): List<InetAddress> =
                lookupDestination(hostname, target)
        }
    }

    /** Deterministic from (hostname, target), independent of the mutable
     *  [override] field. A literal keeps `getByAddress(host, bytes)` so the
     *  numeric peer is never DNS-queried; a name is resolved through the system
     *  and re-bound to the requested hostname. */
    private fun lookupDestination(
        hostname: String, target: String?
    ): List<InetAddress> {
        if (target == null || !hostname.equals(HOST, ignoreCase = true)) {
            return Dns.SYSTEM.lookup(hostname)
        }
        val addr = parseIpv4(target)
        if (addr != null) {
            return listOf(InetAddress.getByAddress(hostname, addr))
        }
        return Dns.SYSTEM.lookup(target).map { InetAddress.getByAddress(hostname, it.address) }
    }

    /** Loose hostname check: labels of 1–63 chars of letters, digits and `-`,
     *  no leading/trailing hyphen, total ≤253. */
    fun isHostname(s: String): Boolean {
        if (s.length !in 1..253) return false
        return s.split('.').all { label ->
            label.length in 1..63 &&
                    label.all { it.isLetterOrDigit() || it == '-' } &&
                    !label.startsWith("-") && !label.endsWith("-")
        }
    }

    /** Strict four-part IPv4 literal to its bytes, or null. */
    fun parseIpv4(s: String): ByteArray? {
        val p = s.trim().split('.')
        if (p.size != 4) return null
        val out = ByteArray(4)
        for (i in 0..3) {
            val seg = p[i]
            if (seg.isEmpty() || seg.length > 3 || seg.any { !it.isDigit() }) return null
            val v = seg.toInt()
            if (v > 255) return null
            out[i] = v.toByte()
        }
        return out
    }
}
