/*
 * Gives the web layer a stable per-app device identifier: getId resolves with the hex string from
 * deviceId, or rejects with device_unavailable when deviceId throws.
 */
package com.galbezo.engineeringfileviewer;

import android.content.Context;
import android.provider.Settings;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Locale;

@CapacitorPlugin(name = "DirectDevice")
public class DirectDevicePlugin extends Plugin {
  @PluginMethod
  public void getId(PluginCall call) {
    try {
      JSObject result = new JSObject();
      result.put("deviceId", deviceId(getContext()));
      call.resolve(result);
    } catch (Exception e) {
      call.reject("device_unavailable");
    }
  }
  /**
   * Hashes a fixed prefix, the package name and ANDROID_ID with SHA-256, so the raw ANDROID_ID is
   * never returned. The 32-byte digest becomes 64 lowercase hex characters. Masking with 0xff
   * stops negative bytes from sign-extending, so -1 prints as ff.
   */
  static String deviceId(Context c) throws Exception {
    String androidId = Settings.Secure.getString(c.getContentResolver(), Settings.Secure.ANDROID_ID);
    if (androidId == null || androidId.isEmpty()) throw new IllegalStateException("device_unavailable");
    byte[] hash = MessageDigest.getInstance("SHA-256").digest(("friendly-direct-v1:" + c.getPackageName() + ":" + androidId).getBytes(StandardCharsets.UTF_8));
    StringBuilder out = new StringBuilder();
    for (byte b : hash) out.append(String.format(Locale.ROOT, "%02x", b & 0xff));
    return out.toString();
  }
}
