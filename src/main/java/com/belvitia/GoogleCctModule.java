package com.belvitia;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import androidx.browser.customtabs.CustomTabsClient;
import androidx.browser.customtabs.CustomTabsIntent;
import androidx.browser.customtabs.CustomTabsServiceConnection;
import androidx.browser.customtabs.CustomTabsSession;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.LifecycleEventListener;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableMap;

import java.security.SecureRandom;

/**
 * Google sign-in via a Custom Tab. The module holds a pending promise,
 * Google redirects back to the longstock://auth scheme, onAuthRedirect()
 * parses the return, and the promise resolves with the id_token.
 */
public class GoogleCctModule extends ReactContextBaseJavaModule
    implements LifecycleEventListener {
  /**
   * Module name the JavaScript side looks up.
   */
  public static final String NAME = "LSGoogleCct";

  /**
   * FAILED covers bad input, a launch failure, an OAuth error or a state mismatch. CANCELLED
   * covers dismissal, supersession, access_denied or a missing token.
   */
  private static final String ERR_CANCELLED = "CANCELLED";
  private static final String ERR_FAILED = "FAILED";

  /**
   * Every generated state starts with this prefix, and the redirect's state must equal the stored
   * value including it.
   */
  public static final String STATE_PREFIX = "lsnative:";

  /**
   * Static so the static onAuthRedirect can reach it. Only one sign-in can be pending at a time.
   */
  private static Promise pending;
  private static String pendingState;

  // Set once a Custom Tab has been launched for the pending sign-in.
  // Android has no Custom-Tab-dismissed callback, so a host resume that
  // sees no redirect settle the promise within RESUME_SETTLE_MS is
  // treated as a dismissal.
  private static boolean launched;
  private static final long RESUME_SETTLE_MS = 700L;

  // The connection the last warmup bound; the next warmup unbinds it before binding again.
  private CustomTabsServiceConnection warmupConnection;

  public GoogleCctModule(ReactApplicationContext reactContext) {
    super(reactContext);
    // Registers for resume and destroy events; onHostResume is how a dismissal is detected.
    reactContext.addLifecycleEventListener(this);
  }

  @Override
  public String getName() {
    return NAME;
  }

  @Override
  public void onHostResume() {
    // Coming back from the tab resumes the host. The test runs now, but the rejection waits
    // RESUME_SETTLE_MS so a redirect arriving around the same resume can settle the promise first.
    if (launched && pending != null) {
      new Handler(Looper.getMainLooper()).postDelayed(
          () -> {
            // Re-reads pending when the timer fires. If onAuthRedirect or clearPending already ran
            // it is null, and the delayed task does nothing.
            Promise p = pending;
            if (p == null) {
              return;
            }
            pending = null;
            pendingState = null;
            launched = false;
            p.reject(
                ERR_CANCELLED, "Custom Tab dismissed without an OAuth return");
          },
          RESUME_SETTLE_MS);
    }
  }

  @Override
  public void onHostPause() {}

  @Override
  public void onHostDestroy() {
    // Resets the sign-in state when the host is destroyed. The held promise is dropped here, not
    // rejected.
    pending = null;
    pendingState = null;
    launched = false;
  }

  // Unguessable once-per-sign-in token; compared with the redirect's
  // state to reject a return the app never initiated.
  private static String randomState() {
    // 16 SecureRandom bytes, each formatted with %02x into two lowercase hex digits (byte -1
    // becomes "ff", 10 becomes "0a"). The result is the prefix followed by 32 hex characters.
    byte[] bytes = new byte[16];
    new SecureRandom().nextBytes(bytes);
    StringBuilder sb = new StringBuilder(STATE_PREFIX);
    for (int i = 0; i < bytes.length; i++) {
      sb.append(String.format("%02x", bytes[i]));
    }
    return sb.toString();
  }

  /**
   * Binds the Custom Tabs service in the background and hints
   * accounts.google.com so the first launch is faster. Resolves true
   * unless an exception occurs.
   */
  @ReactMethod
  public void warmup(final Promise promise) {
    // Resolves true as soon as the bind request has been made. The connection callback may fire
    // later, so true does not mean the tab service is already warm.
    new Thread(
        () -> {
          try {
            ReactApplicationContext reactContext = getReactApplicationContext();
            // Passing null picks the default Custom Tabs provider. A null result means there is
            // none, and the method still resolves true.
            String pkg = CustomTabsClient.getPackageName(reactContext, null);
            if (pkg != null) {
              if (warmupConnection != null) reactContext.unbindService(warmupConnection);
              CustomTabsClient.bindCustomTabsService(
                  reactContext,
                  pkg,
                  warmupConnection = new CustomTabsServiceConnection() {
                    @Override
                    public void onCustomTabsServiceConnected(
                        ComponentName name, CustomTabsClient client) {
                      // Errors here are swallowed because the promise was settled when the bind
                      // request returned.
                      try {
                        client.warmup(0);
                        // The session is created with no callback and serves only the mayLaunchUrl
                        // hint.
                        CustomTabsSession session = client.newSession(null);
                        if (session != null) {
                          session.mayLaunchUrl(
                              Uri.parse("https://accounts.google.com"),
                              null,
                              null);
                        }
                      } catch (Throwable ignored) {
                      }
                    }

                    @Override
                    public void onServiceDisconnected(ComponentName name) {}
                  });
            }
            if (promise != null) promise.resolve(true);
          } catch (Throwable t) {
            if (promise != null) promise.resolve(false);
          }
        })
        .start();
  }

  /**
   * Rejects any in-flight sign-in and clears its state. Resolves true
   * whether or not one was pending.
   */
  @ReactMethod
  public void clearPending(Promise promise) {
    // Reads the static once, so the reject and the reset act on the same promise.
    Promise p = pending;
    if (p != null) {
      try {
        p.reject(ERR_CANCELLED, "Explicitly cleared");
      } catch (Throwable ignored) {
      }
      pending = null;
      pendingState = null;
      launched = false;
    }
    // The caller's promise is optional and always resolves true.
    if (promise != null) promise.resolve(true);
  }

  @ReactMethod
  public void signIn(
      String serverClientId, String nonce, String redirectUri, Promise promise) {
    // All argument checks reject before any static state changes, so an in-flight sign-in is left
    // alone.
    if (serverClientId == null || serverClientId.isEmpty()) {
      promise.reject(ERR_FAILED, "serverClientId is required");
      return;
    }
    if (nonce == null || nonce.isEmpty()) {
      promise.reject(ERR_FAILED, "nonce is required");
      return;
    }
    if (redirectUri == null || redirectUri.isEmpty()) {
      promise.reject(ERR_FAILED, "redirectUri is required");
      return;
    }

    final Activity activity = getCurrentActivity();
    if (activity == null) {
      promise.reject(ERR_FAILED, "No foreground activity");
      return;
    }

    if (pending != null) {
      // Superseded sign-in — fail the old one so its JS promise
      // settles instead of dangling.
      try {
        pending.reject(ERR_CANCELLED, "Superseded by a new sign-in attempt");
      } catch (Throwable ignored) {
      }
      pending = null;
      pendingState = null;
    }
    // Each attempt gets a fresh state. A redirect answering a superseded attempt therefore fails
    // the state check and rejects the current promise with FAILED.
    pendingState = randomState();
    pending = promise;
    // Marked before launchUrl so a later resume without a redirect is
    // recognised as a dismissal.
    launched = true;

    // response_type=id_token makes the token come back directly in the redirect fragment. The
    // nonce is passed through so the token can be tied to this request, and prompt=select_account
    // makes the account picker appear every time.
    Uri uri =
        Uri.parse("https://accounts.google.com/o/oauth2/v2/auth")
            .buildUpon()
            .appendQueryParameter("client_id", serverClientId)
            .appendQueryParameter("response_type", "id_token")
            .appendQueryParameter("scope", "openid email profile")
            .appendQueryParameter("redirect_uri", redirectUri)
            .appendQueryParameter("nonce", nonce)
            .appendQueryParameter("state", pendingState)
            .appendQueryParameter("prompt", "select_account")
            .build();

    try {
      CustomTabsIntent tab = new CustomTabsIntent.Builder().setShowTitle(true).build();
      // Keep the tab out of the activity history.
      tab.intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
      tab.launchUrl(activity, uri);
    } catch (Throwable t) {
      // A launch failure rolls back everything set above, so a later resume will not try to reject
      // this already-rejected promise.
      pending = null;
      pendingState = null;
      launched = false;
      promise.reject(ERR_FAILED, "cannot launch a Custom Tab: " + t.getMessage());
    }
  }

  /**
   * Handles a longstock://auth redirect for the pending sign-in.
   * Returns true when the uri was an OAuth return this module consumed.
   */
  public static boolean onAuthRedirect(Uri uri) {
    // Returns false, meaning not consumed, when nothing is pending. Without a pending sign-in the
    // state could not be checked anyway.
    if (uri == null || pending == null) {
      return false;
    }
    if (!"longstock".equals(uri.getScheme()) || !"auth".equals(uri.getHost())) {
      return false;
    }

    // id_token and state come back in the URI fragment (implicit flow).
    String idToken = null;
    String state = null;
    String error = null;
    String errorDescription = null;
    String fragment = uri.getFragment();
    if (fragment != null) {
      // Parses key=value pairs by hand. A pair with no '=' or an empty key (eq <= 0) is skipped.
      // Values are percent-decoded and keys are not, so "state=lsnative%3Aab" gives "lsnative:ab".
      // A repeated key keeps its last value.
      for (String pair : fragment.split("&")) {
        int eq = pair.indexOf('=');
        if (eq <= 0) continue;
        String key = pair.substring(0, eq);
        String value = Uri.decode(pair.substring(eq + 1));
        if ("id_token".equals(key)) idToken = value;
        else if ("state".equals(key)) state = value;
        else if ("error".equals(key)) error = value;
        else if ("error_description".equals(key)) errorDescription = value;
      }
    }

    // Consumes the pending sign-in before any checks, so every matching return ends it and the
    // delayed resume task finds nothing to reject.
    Promise p = pending;
    String expectedState = pendingState;
    pending = null;
    pendingState = null;
    launched = false;

    // OAuth errors are checked before the token and the state, so an error return is reported even
    // if its state does not match.
    if (error != null) {
      if ("access_denied".equals(error)) {
        p.reject(ERR_CANCELLED, "user declined on the Google page");
      } else {
        p.reject(
            ERR_FAILED, "OAuth error: " + error
                + (errorDescription == null ? "" : " — " + errorDescription));
      }
      return true;
    }

    // A return with no token is treated as a cancellation, not a failure.
    if (idToken == null || idToken.isEmpty()) {
      p.reject(ERR_CANCELLED, "no id_token in the OAuth return");
      return true;
    }

    // A null expected state or an absent returned state both count as a mismatch.
    if (expectedState == null || !expectedState.equals(state)) {
      p.reject(ERR_FAILED, "OAuth state mismatch — refusing an unpaired return");
      return true;
    }

    // Resolves the same {idToken} map shape as the Credential Manager module.
    WritableMap out = Arguments.createMap();
    out.putString("idToken", idToken);
    p.resolve(out);
    return true;
  }
}
