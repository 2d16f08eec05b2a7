/*
 * Lets JavaScript keep string key/value pairs in a private SharedPreferences file and look up the
 * carrier, the transport type, and device and WebView details. The store methods open the
 * preferences on every call and write synchronously with commit, resolving with its boolean
 * result. The two lookup methods never reject: any field they cannot read is left as null or
 * "unknown".
 */
package com.belvitia;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.webkit.WebView;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableMap;

import java.util.HashMap;
import java.util.Map;

/**
 * Small key/value store (SharedPreferences) for the shell, plus network
 * and device info lookups.
 */
public class LsStoreModule extends ReactContextBaseJavaModule {
  /**
   * Name of the preferences file. Changing it leaves previously stored values behind in the old
   * file.
   */
  private static final String FILE = "ls_shell_store";

  public LsStoreModule(ReactApplicationContext reactContext) {
    super(reactContext);
  }

  @Override
  public String getName() {
    return "LsStore";
  }

  @Override
  public Map<String, Object> getConstants() {
    Map<String, Object> constants = new HashMap<>();
    // A fixed constant, exposed to JS as LsStore.lineConfigVariant.
    constants.put("lineConfigVariant", "prod");
    return constants;
  }

  private SharedPreferences prefs() {
    return getReactApplicationContext().getSharedPreferences(FILE, Context.MODE_PRIVATE);
  }

  @ReactMethod
  public void get(String key, Promise promise) {
    try {
      // Resolves null for a missing key. A key holding a non-String value makes getString throw
      // ClassCastException, which is reported as STORE_READ_FAILED.
      promise.resolve(prefs().getString(key, null));
    } catch (Exception e) {
      promise.reject("STORE_READ_FAILED", e.getMessage(), e);
    }
  }

  @ReactMethod
  public void set(String key, String value, Promise promise) {
    try {
      // commit blocks until the write is done and returns whether it succeeded, so JS sees true
      // only after the value is saved. A null value removes the key.
      promise.resolve(prefs().edit().putString(key, value).commit());
    } catch (Exception e) {
      promise.reject("STORE_WRITE_FAILED", e.getMessage(), e);
    }
  }

  @ReactMethod
  public void remove(String key, Promise promise) {
    try {
      promise.resolve(prefs().edit().remove(key).commit());
    } catch (Exception e) {
      promise.reject("STORE_WRITE_FAILED", e.getMessage(), e);
    }
  }

  @ReactMethod
  public void getNetworkVantage(Promise promise) {
    WritableMap out = Arguments.createMap();
    // Both keys start as null, so the map always contains them even when a lookup fails.
    out.putNull("carrier");
    out.putNull("networkType");

    // Each lookup has its own try block, so a failure reading the carrier does not stop the
    // network check.
    try {
      TelephonyManager tm =
          (TelephonyManager)
              getReactApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);
      if (tm != null) {
        String carrier = tm.getNetworkOperatorName();
        // A blank or whitespace-only operator name leaves carrier null. Otherwise the trimmed name
        // is stored.
        if (carrier != null && !carrier.trim().isEmpty()) {
          out.putString("carrier", carrier.trim());
        }
      }
    } catch (Throwable ignored) {}

    try {
      ConnectivityManager cm =
          (ConnectivityManager)
              getReactApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
      if (cm != null) {
        Network network = cm.getActiveNetwork();
        NetworkCapabilities capabilities =
            network == null ? null : cm.getNetworkCapabilities(network);
        if (capabilities != null) {
          // Transports are checked in the order cellular, wifi, ethernet, and the first match
          // wins. Any other transport leaves networkType null.
          if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
            out.putString("networkType", "cellular");
          } else if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
            out.putString("networkType", "wifi");
          } else if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) {
            out.putString("networkType", "ethernet");
          }
        }
      }
    } catch (Throwable ignored) {}

    promise.resolve(out);
  }

  @ReactMethod
  public void getDeviceInfo(Promise promise) {
    WritableMap info = Arguments.createMap();

    // Device labels from android.os.Build; the WebView package and
    // version come from WebView.getCurrentWebViewPackage() (API 26+),
    // falling back to "unknown".
    info.putString("manufacturer", Build.MANUFACTURER);
    info.putString("model", Build.MODEL);
    info.putString("osVersion", Build.VERSION.RELEASE);

    String webViewPackage = "unknown";
    String webViewVersion = "unknown";
    try {
      // getCurrentWebViewPackage exists only from API 26, so older devices keep "unknown".
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        PackageInfo wv = WebView.getCurrentWebViewPackage();
        // A null package means no WebView provider is available, and both fields stay "unknown".
        if (wv != null) {
          if (wv.packageName != null) webViewPackage = wv.packageName;
          if (wv.versionName != null) webViewVersion = wv.versionName;
        }
      }
    } catch (Throwable ignored) {
      // Keep whatever was read so far; the rest stays "unknown".
    }

    info.putString("webViewPackage", webViewPackage);
    info.putString("webViewVersion", webViewVersion);
    promise.resolve(info);
  }
}
