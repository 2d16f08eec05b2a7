/*
 * Drives both sign-in modules end to end under Robolectric after launching the real activity. The
 * Credential Manager test scripts a fake device account: it queues messages for closed sheets and
 * counts the requests made, so retries and fallbacks are visible. The Custom Tab test plays the
 * browser itself, reading the URL of the started activity and delivering the redirect as a new
 * intent. Each promise settles by idling the main looper.
 */
package com.belvitia

import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.util.Base64
import com.google.android.libraries.identity.googleid.GetGoogleIdOption
import com.google.android.libraries.identity.googleid.GetSignInWithGoogleOption
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import signin.DeviceSignIn
import java.time.Duration

/** The claims of the ID token that the sign-in resolved. */
private fun claims(result: JsPromise) =
  JSONObject(String(Base64.decode((result.map["idToken"] as String).split(".")[1], Base64.URL_SAFE)))

@RunWith(RobolectricTestRunner::class)
class GoogleAuthReadyTest {
  /** J3: Credential Manager is there, and warmup builds it. */
  @Test
  fun isAvailableAndWarmsUp() {
    launch()
    val auth = module<GoogleAuthModule>("LSGoogleAuth")
    assertEquals(mapOf("available" to true), js { auth.isAvailable(it) }.map)
    assertEquals(true, js { auth.warmup(it) }.value)
  }
}

@RunWith(RobolectricTestRunner::class)
class GoogleAuthTest {
  /** J4: sign-in through Credential Manager, its account-chooser fallback and its error codes. */
  @Test
  fun signsInThroughCredentialManager() {
    DeviceSignIn.install(app)
    val controller = launch()
    val auth = module<GoogleAuthModule>("LSGoogleAuth")
    // Defaults give a valid call, so each check below changes only the argument under test.
    fun signIn(clientId: String = "client-1", nonce: String = "n-1") = js { auth.signIn(clientId, nonce, it) }

    DeviceSignIn.account = "ada@example.com"
    val signedIn = signIn()
    assertEquals(listOf("client-1", "n-1", "ada@example.com"), claims(signedIn).run { listOf(get("aud"), get("nonce"), get("email")) })
    assertTrue(DeviceSignIn.requests.single() is GetSignInWithGoogleOption)

    // An empty client id or nonce fails before anything reaches the device, which is why the
    // request count is still one.
    assertEquals("FAILED", signIn(clientId = "").code)
    assertEquals("FAILED", signIn(nonce = "").code)
    assertEquals(1, DeviceSignIn.requests.size)

    // A plain user cancel reports CANCELLED after exactly one more request, with no fallback
    // attempt.
    DeviceSignIn.closedSheets.add("User cancelled the selector")
    assertEquals("CANCELLED", signIn().code)
    assertEquals(2, DeviceSignIn.requests.size)

    // A reauth failure is not treated as a dismissal: the module retries with an account chooser
    // that does not filter by authorized accounts and keeps the same client id, and that retry
    // succeeds with the new nonce.
    DeviceSignIn.closedSheets.add("User cancelled: account reauth failed")
    assertEquals("n-2", claims(signIn(nonce = "n-2"))["nonce"])
    val chooser = DeviceSignIn.requests.last() as GetGoogleIdOption
    assertEquals(listOf(false, "client-1"), listOf(chooser.filterByAuthorizedAccounts, chooser.serverClientId))

    // When the chooser retry also closes with a reauth failure, the result is UNAVAILABLE rather
    // than CANCELLED.
    repeat(2) { DeviceSignIn.closedSheets.add("User cancelled: account reauth failed") }
    assertEquals("UNAVAILABLE", signIn().code)
    DeviceSignIn.account = null
    // With no account on the device, the module still makes two requests before it reports
    // NO_ACCOUNT.
    val requests = DeviceSignIn.requests.size
    assertEquals("NO_ACCOUNT", signIn().code)
    assertEquals(requests + 2, DeviceSignIn.requests.size)

    // Once the activity is destroyed, sign-in fails at once instead of opening a sheet.
    controller.pause().stop().destroy()
    assertEquals("FAILED", signIn().code)
  }
}

@RunWith(RobolectricTestRunner::class)
class GoogleCctTest {
  /** J5: sign-in in a Custom Tab, played by the run as the Google page and the browser. */
  @Test
  fun signsInThroughACustomTab() {
    val controller = launch()
    val activity = controller.get()
    val cct = module<GoogleCctModule>("LSGoogleCct")
    fun signIn(clientId: String = "client-1", nonce: String = "n-1", redirectUri: String = "longstock://auth") =
      JsPromise().also { cct.signIn(clientId, nonce, redirectUri, it) }
    // Reading the started activity takes it off the shadow's queue; its state parameter is what
    // the redirect has to echo back.
    fun tabState(): String {
      val url = shadowOf(activity).nextStartedActivity.data!!
      return url.getQueryParameter("state")!!
    }
    // The result arrives in the URI fragment, delivered as a new intent to the running activity.
    fun redirect(fragment: String) {
      controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("longstock://auth#$fragment")))
    }

    assertEquals(true, js { cct.warmup(it) }.value)
    val first = signIn()
    val url = shadowOf(activity).nextStartedActivity.data!!
    assertEquals("https://accounts.google.com/o/oauth2/v2/auth", url.buildUpon().clearQuery().build().toString())
    val query = url.queryParameterNames.associateWith { url.getQueryParameter(it) }
    // Scope and state are left out of the comparison: state is random, so its format is checked
    // separately.
    assertEquals(mapOf("client_id" to "client-1", "redirect_uri" to "longstock://auth", "nonce" to "n-1", "response_type" to "id_token", "prompt" to "select_account"), query - "state" - "scope")
    assertTrue(Regex("lsnative:[0-9a-f]{32}").matches(query["state"]!!))
    redirect("id_token=tok-1&state=${Uri.encode(query["state"])}")
    assertEquals(mapOf("idToken" to "tok-1"), first.await().map)

    // A wrong state or a missing state fails, access_denied or a fragment with only the state
    // counts as cancelled, and a server error, here sent without a state, fails.
    for ((fragment, code) in listOf(
      "id_token=tok&state=lsnative%3A00" to "FAILED", "id_token=tok" to "FAILED",
      "error=access_denied&state=%s" to "CANCELLED", "error=server_error&error_description=down" to "FAILED", "state=%s" to "CANCELLED",
    )) {
      val pending = signIn()
      redirect(fragment.replace("%s", tabState()))
      assertEquals(fragment, code, pending.await().code)
    }

    val dismissed = signIn()
    tabState()
    // Pausing and resuming with no redirect reads as a closed tab: the promise is still open after
    // 600 ms of main-looper time and is cancelled by 700 ms.
    controller.pause().resume()
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600))
    assertFalse(dismissed.settled)
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
    assertEquals("CANCELLED", dismissed.code)

    // Starting a second sign-in cancels the first one that is still pending.
    val superseded = signIn()
    tabState()
    val current = signIn()
    assertEquals("CANCELLED", superseded.await().code)
    val state = tabState()
    // Any empty argument fails without opening a tab and leaves the current sign-in pending, as
    // the redirect that follows shows.
    for (args in listOf(listOf("", "n", "r"), listOf("c", "", "r"), listOf("c", "n", ""))) {
      assertEquals("FAILED", signIn(args[0], args[1], args[2]).await().code)
    }
    assertNull(shadowOf(activity).nextStartedActivity)
    redirect("id_token=tok-2&state=$state")
    assertEquals(mapOf("idToken" to "tok-2"), current.await().map)

    // clearPending resolves true and cancels whatever sign-in is open.
    val cleared = signIn()
    assertEquals(true, js { cct.clearPending(it) }.value)
    assertEquals("CANCELLED", cleared.await().code)
  }
}
