package com.belvitia

import com.facebook.react.modules.network.OkHttpClientProvider
import okhttp3.Protocol
import okhttp3.Request
import okhttp3.mockwebserver.MockResponse
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.net.UnknownHostException
import java.util.concurrent.TimeUnit

/**
 * A getter, so each use looks the module up on whatever React context is current at that moment.
 */
private val line get() = module<LsLineModule>("LsLine")

class LsLineDnsTest {
  @Test
  fun parsesIpv4Literals() {
    // Surrounding spaces are trimmed, and 255 comes back as the signed byte -1.
    assertArrayEquals(byteArrayOf(10, 1, 2, 3), LsLineDns.parseIpv4(" 10.1.2.3 "))
    assertArrayEquals(byteArrayOf(-1, 0, 0, 1), LsLineDns.parseIpv4("255.0.0.1"))
    // Octets over 255, three or five parts, an empty part, a non-digit and four digits in one part
    // are all refused.
    for (bad in listOf("256.1.1.1", "1.2.3", "1.2.3.4.5", "1..3.4", "1.2.3.x", "1.2.3.0001")) assertNull(bad, LsLineDns.parseIpv4(bad))
  }

  @Test
  fun checksHostNames() {
    assertTrue(LsLineDns.isHostname("cdn-2.example.net"))
    assertTrue(LsLineDns.isHostname("localhost"))
    // Labels may not start or end with a hyphen, be empty, hold underscores or run past 63
    // characters; the last case, 127 times "a." plus "ab", is 256 characters and too long as a
    // whole.
    for (bad in listOf("", "-cdn.example", "cdn-.example", "a..b", "cdn_1.example", "x".repeat(64) + ".example", "a.".repeat(127) + "ab")) {
      assertFalse(bad, LsLineDns.isHostname(bad))
    }
  }

  @Test(expected = UnknownHostException::class)
  fun refusesAnInvalidDestination() {
    LsLineDns.forDestination("not a host")
  }
}

@RunWith(RobolectricTestRunner::class)
class LsLineTest {
  /** J9: the destination set from JavaScript is where the app's client reaches LsLineDns.HOST. */
  @Test
  fun sendsTheLineHostToTheDestination() {
    launch()
    // Both servers listen on 443 because the request URL carries no port; only their addresses
    // tell them apart.
    val viaHostsFile = httpsServer("127.0.0.1", 443)
    val viaLine = httpsServer("127.0.0.2", 443)
    try {
      fun fetch(): String {
        // The factory builds each client on the pool of the current destination.
        val client = OkHttpClientProvider.createClient()
        (1..2).forEach { _ -> mapOf(viaHostsFile to "hosts file", viaLine to "line").forEach { (s, body) -> s.enqueue(MockResponse().setBody(body)) } }
        return client.newCall(Request.Builder().url("https://${LsLineDns.HOST}/").build()).execute().use { it.body!!.string() }
      }
      assertEquals(true, js { line.setDestination("127.0.0.2", it) }.value)
      assertEquals("127.0.0.2", js { line.getDestination(it) }.value)
      assertEquals("line", fetch())
      // An invalid destination resolves false and the previous destination stays in place.
      assertEquals(false, js { line.setDestination("no such host!", it) }.value)
      assertEquals("127.0.0.2", js { line.getDestination(it) }.value)
      // A host-name destination is resolved, so the line host now maps to the address of
      // localhost.
      assertEquals(true, js { line.setDestination("localhost", it) }.value)
      assertEquals("127.0.0.1", LsLineDns.lookup(LsLineDns.HOST).single().hostAddress)
      // Setting the line host itself clears the destination, and requests go back to the
      // hosts-file answer.
      assertEquals(true, js { line.setDestination(LsLineDns.HOST, it) }.value)
      assertNull(js { line.getDestination(it) }.value)
      assertEquals("hosts file", fetch())
      js { line.setDestination("127.0.0.2", it) }
      // null clears a destination that was set, just as the line host does.
      js { line.setDestination(null, it) }
      assertNull(js { line.getDestination(it) }.value)
    } finally {
      viaHostsFile.shutdown()
      viaLine.shutdown()
    }
  }
}

@RunWith(RobolectricTestRunner::class)
class LineProbeTest {
  /** J10: a probe of the destination tells success, status, content, network and timeout apart. */
  @Test
  fun probesTheDestination() {
    launch()
    val server = httpsServer("127.0.0.2", 443)
    // HTTP/1.1: a probe that starts as the previous one resolves could share its HTTP/2 connection
    // just as the probe pool (no idle connections) closes it.
    server.protocols = listOf(Protocol.HTTP_1_1)
    try {
      // id names the probe so that cancelProbe can stop it later.
      fun probe(path: String = "/health", target: String = "127.0.0.2", timeoutMs: Double = 3000.0, id: String = "p") =
        JsPromise().also { line.probeDestination(id, target, path, "pong", timeoutMs, it) }

      server.enqueue(MockResponse().setBody("ping pong"))
      // A success carries ok and a positive time, never a why, and the request uses the given path
      // unchanged.
      val ok = probe().await().map
      assertEquals(true, ok["ok"])
      assertTrue(ok["ms"] as Double > 0)
      assertFalse("why" in ok)
      assertEquals("/health", server.takeRequest().path)

      server.enqueue(MockResponse().setResponseCode(503).setBody("pong"))
      assertEquals(mapOf("ok" to false, "why" to "status"), probe().await().map - "ms")
      server.enqueue(MockResponse().setBody("ping"))
      assertEquals("content", probe().await().map["why"])
      // None of these paths is a plain absolute path; every one of them ends in a content failure.
      for (path in listOf("health", "//other/health", "/health?x=1", "/health#x")) assertEquals("content", probe(path).await().map["why"])
      assertEquals("network", probe(target = "127.0.0.3").await().map["why"])
      server.enqueue(MockResponse().setBody("pong").setHeadersDelay(2, TimeUnit.SECONDS))
      // A 300 ms limit against a 2 second header delay reports a timeout.
      assertEquals("timeout", probe(timeoutMs = 300.0).await().map["why"])
      server.enqueue(MockResponse().setBody("pong").setHeadersDelay(2, TimeUnit.SECONDS))
      val cancelled = probe(id = "slow")
      Thread.sleep(200)
      // Cancelling a running probe by its id is reported exactly like a timeout.
      line.cancelProbe("slow")
      assertEquals(mapOf("ok" to false, "why" to "timeout"), cancelled.await().map - "ms")
    } finally {
      server.shutdown()
    }
  }
}
