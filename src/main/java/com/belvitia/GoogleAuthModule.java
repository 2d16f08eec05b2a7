/*
 * Lets the JavaScript side sign in with Google through the AndroidX Credential Manager and get
 * back a map holding the raw ID token. signIn first checks its arguments and the foreground
 * activity. It then gets the shared CredentialManager, creating it if warmup or isAvailable have
 * not already done so, and calls requestCredential with the Sign in with Google option plus a
 * fallback Runnable. That fallback calls requestCredential again with an unfiltered
 * account-chooser option and no further fallback, so a user sees at most two system prompts per
 * call. All three entry points share the one static manager and never replace it once it is set.
 */
package com.belvitia;

import android.app.Activity;
import android.os.CancellationSignal;

import androidx.credentials.CredentialManager;
import androidx.credentials.CredentialManagerCallback;
import androidx.credentials.CredentialOption;
import androidx.credentials.GetCredentialRequest;
import androidx.credentials.GetCredentialResponse;
import androidx.credentials.exceptions.GetCredentialCancellationException;
import androidx.credentials.exceptions.GetCredentialException;
import androidx.credentials.exceptions.NoCredentialException;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableMap;
import com.google.android.libraries.identity.googleid.GetGoogleIdOption;
import com.google.android.libraries.identity.googleid.GetSignInWithGoogleOption;
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential;

import java.util.concurrent.Executor;

/**
 * Native Google sign-in via the AndroidX Credential Manager. Shows the
 * system sign-in UI over the current activity and returns the raw
 * Google ID token.
 */
public class GoogleAuthModule extends ReactContextBaseJavaModule {
  /**
   * Module name the JavaScript side looks up; getName returns it.
   */
  public static final String NAME = "LSGoogleAuth";

  /**
   * Reject codes JS can switch on. CANCELLED is used only for a classified user dismissal.
   * NO_ACCOUNT is used only when the fallback request reports NoCredentialException. UNAVAILABLE
   * covers manager creation and other credential errors. FAILED covers bad arguments, no activity,
   * or a result that cannot be read.
   */
  private static final String ERR_CANCELLED = "CANCELLED";
  private static final String ERR_NO_ACCOUNT = "NO_ACCOUNT";
  private static final String ERR_UNAVAILABLE = "UNAVAILABLE";
  private static final String ERR_FAILED = "FAILED";

  // Created once and reused; warmup() builds it ahead of the first sign-in.
  private static volatile CredentialManager cachedCredentialManager;

  public GoogleAuthModule(ReactApplicationContext reactContext) {
    super(reactContext);
  }

  @Override
  public String getName() {
    return NAME;
  }

  @ReactMethod
  public void warmup(Promise promise) {
    // Builds the manager on a new thread so the caller is not blocked. When a promise is given it
    // resolves true on success and false on any Throwable, and it never rejects.
    Thread warmupThread = new Thread(
        () -> {
          try {
            ReactApplicationContext reactContext = getReactApplicationContext();
            // Creates the manager only while the field is still null, so repeated warmups keep the
            // first instance.
            if (cachedCredentialManager == null) {
              cachedCredentialManager = CredentialManager.create(reactContext);
            }
            // isAvailable calls warmup(null), so the promise can be absent.
            if (promise != null) {
              promise.resolve(true);
            }
          } catch (Throwable t) {
            if (promise != null) {
              promise.resolve(false);
            }
          }
        });
    warmupThread.start();
  }

  @ReactMethod
  public void isAvailable(Promise promise) {
    WritableMap out = Arguments.createMap();
    boolean available;
    // Available means only that CredentialManager.create did not throw. It says nothing about
    // whether any Google account is on the device.
    try {
      if (cachedCredentialManager == null) {
        cachedCredentialManager =
            CredentialManager.create(getReactApplicationContext());
      }
      available = true;
    } catch (Throwable t) {
      available = false;
    }
    // Resolves a map of the form {available: boolean} and never rejects.
    out.putBoolean("available", available);
    promise.resolve(out);

    // Start the background warmup so the first signIn() is faster.
    warmup(null);
  }

  @ReactMethod
  public void signIn(String serverClientId, String nonce, Promise promise) {
    // Empty strings are refused as well as null, and this happens before the activity or manager
    // is touched.
    if (serverClientId == null || serverClientId.isEmpty()) {
      promise.reject(ERR_FAILED, "serverClientId is required");
      return;
    }
    if (nonce == null || nonce.isEmpty()) {
      promise.reject(ERR_FAILED, "nonce is required");
      return;
    }

    // The system sign-in UI needs an Activity to sit over, so a backgrounded app fails fast with
    // FAILED.
    final Activity activity = getCurrentActivity();
    if (activity == null) {
      promise.reject(ERR_FAILED, "No foreground activity");
      return;
    }

    final ReactApplicationContext reactContext = getReactApplicationContext();
    final CredentialManager credentialManager;
    try {
      // Use the warmed manager when available.
      if (cachedCredentialManager == null) {
        cachedCredentialManager = CredentialManager.create(reactContext);
      }
      credentialManager = cachedCredentialManager;
    } catch (Throwable t) {
      promise.reject(ERR_UNAVAILABLE, "Credential Manager unavailable: "
          + t.getMessage());
      return;
    }

    // Try the Sign in with Google option first. On any failure other than
    // a user dismissal, fall back to the account chooser with
    // setFilterByAuthorizedAccounts(false).
    // First attempt is the Sign in with Google flow, bound to the server client ID and the
    // caller's nonce.
    GetSignInWithGoogleOption signInWithGoogle =
        new GetSignInWithGoogleOption.Builder(serverClientId)
            .setNonce(nonce)
            .build();

    // The same promise is shared with the fallback. On a recoverable error this first request does
    // not settle it and leaves that to the second request.
    requestCredential(
        activity,
        promise,
        credentialManager,
        signInWithGoogle,
        () -> {
          // Built only after the first request fails without a user dismissal.
          // setFilterByAuthorizedAccounts(false) lists every Google account on the device, not
          // just those that have already authorized this client.
          GetGoogleIdOption accountSheet =
              new GetGoogleIdOption.Builder()
                  .setFilterByAuthorizedAccounts(false)
                  .setServerClientId(serverClientId)
                  .setNonce(nonce)
                  .build();
          // Passing null as the fallback ends the chain, so this second request reports its errors
          // directly instead of retrying.
          requestCredential(
              activity,
              promise,
              credentialManager,
              accountSheet,
              null);
        });
  }

  /**
   * Runs one getCredentialAsync call and resolves/rejects `promise`.
   * When `onRecoverableFailure` is non-null, any error other than a
   * user dismissal (as judged by GoogleErrorClassifier) runs it instead
   * of rejecting. When null, errors are reported directly: NO_ACCOUNT
   * for NoCredentialException, UNAVAILABLE otherwise.
   */
  private void requestCredential(
      final Activity activity,
      final Promise promise,
      final CredentialManager credentialManager,
      CredentialOption option,
      final Runnable onRecoverableFailure) {
    // The request carries a single option, so the system UI offers only that one flow.
    GetCredentialRequest request =
        new GetCredentialRequest.Builder().addCredentialOption(option).build();

    // Posts every callback through runOnUiThread, so onResult and onError run on the activity's UI
    // thread.
    final Executor mainExecutor =
        new Executor() {
          @Override
          public void execute(Runnable command) {
            activity.runOnUiThread(command);
          }
        };

    credentialManager.getCredentialAsync(
        activity,
        request,
        new CancellationSignal(),
        mainExecutor,
        new CredentialManagerCallback<
            GetCredentialResponse, GetCredentialException>() {
          @Override
          public void onResult(GetCredentialResponse result) {
            try {
              // createFrom reads the returned credential's data Bundle. Data that is not a Google
              // ID token credential makes it throw, which lands in the catch as FAILED.
              GoogleIdTokenCredential credential =
                  GoogleIdTokenCredential.createFrom(
                      result.getCredential().getData());
              String idToken = credential.getIdToken();
              // A missing or empty token is rejected rather than resolved, so JS never receives an
              // empty idToken.
              if (idToken == null || idToken.isEmpty()) {
                promise.reject(ERR_FAILED, "Google returned an empty id_token");
                return;
              }
              // Success resolves the map {idToken: string}.
              WritableMap out = Arguments.createMap();
              out.putString("idToken", idToken);
              promise.resolve(out);
            } catch (Throwable t) {
              promise.reject(
                  ERR_FAILED, "Could not read Google credential: "
                      + t.getMessage());
            }
          }

          @Override
          public void onError(GetCredentialException e) {
            // Both tests must pass for CANCELLED. For example, a cancellation whose message
            // contains "reauth failed" is vetoed by the classifier and goes on to the fallback or
            // to UNAVAILABLE.
            if (e instanceof GetCredentialCancellationException
                && GoogleErrorClassifier.isUserDismissal(e.getMessage())) {
              promise.reject(ERR_CANCELLED, "User cancelled Google sign-in");
              return;
            }
            // With a fallback, returning here leaves the shared promise for the second request to
            // settle.
            if (onRecoverableFailure != null) {
              // Only a synchronous throw from the fallback is caught here. Errors from the second
              // request arrive later through its own onError.
              try {
                onRecoverableFailure.run();
              } catch (Throwable t) {
                promise.reject(
                    ERR_UNAVAILABLE, "Recoverable sign-in path failed: "
                        + t.getClass().getSimpleName() + ": "
                        + t.getMessage());
              }
              return;
            }
            // Reached only on the second request. A cancellation that is not a dismissal also ends
            // up in the UNAVAILABLE branch.
            if (e instanceof NoCredentialException) {
              promise.reject(ERR_NO_ACCOUNT, "No Google account on this device");
            } else {
              promise.reject(
                  ERR_UNAVAILABLE, e.getClass().getSimpleName() + ": "
                      + e.getMessage());
            }
          }
        });
  }
}
