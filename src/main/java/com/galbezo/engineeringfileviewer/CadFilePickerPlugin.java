/*
 * Lets the web layer open one STEP, STP or STL document through the system picker and get its
 * bytes back. pickFile launches an open-document intent and saves the call under the name
 * pickFileResult, and the Capacitor callback of that name resumes the same call when the picker
 * returns. The callback checks the result, finds a display name, filters by extension and reads
 * the whole stream into memory. It then resolves with the name, the Base64 text and the byte size,
 * and each failure path rejects the same call instead.
 */
package com.galbezo.engineeringfileviewer;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.util.Base64;

import androidx.activity.result.ActivityResult;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.ActivityCallback;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

@CapacitorPlugin(name = "CadFilePicker")
public class CadFilePickerPlugin extends Plugin {
  @PluginMethod
  public void pickFile(PluginCall call) {
    // ACTION_OPEN_DOCUMENT with CATEGORY_OPENABLE limits choices to documents the content resolver
    // can stream, which readAllBytes relies on.
    Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
    intent.addCategory(Intent.CATEGORY_OPENABLE);
    // The MIME filter is loose; the extension check in pickFileResult is what enforces the
    // accepted formats.
    intent.setType("*/*");
    intent.putExtra(
      Intent.EXTRA_MIME_TYPES,
      new String[] {
        "application/octet-stream",
        "model/stl",
        "application/sla",
        "application/vnd.ms-pki.stl",
        "application/step",
        "model/step"
      }
    );
    // This string must match the name of the @ActivityCallback method below, because Capacitor
    // uses it to route the picker result back with this call.
    startActivityForResult(call, intent, "pickFileResult");
  }

  @ActivityCallback
  private void pickFileResult(PluginCall call, ActivityResult result) {
    // With no saved call there is nothing to resolve or reject, so the result is dropped.
    if (call == null) {
      return;
    }

    if (result.getResultCode() != Activity.RESULT_OK || result.getData() == null) {
      call.reject("cancelled");
      return;
    }

    Uri uri = result.getData().getData();
    if (uri == null) {
      call.reject("No file selected");
      return;
    }

    try {
      String name = getDisplayName(uri);
      // A blank or missing name falls back to selected_file, which has no accepted extension and
      // is therefore rejected below.
      if (name == null || name.trim().isEmpty()) {
        name = "selected_file";
      }

      // Lowercasing makes the check case-insensitive, so PART.STP passes as part.stp.
      String lowerName = name.toLowerCase();
      if (!(lowerName.endsWith(".step") || lowerName.endsWith(".stp") || lowerName.endsWith(".stl"))) {
        call.reject("Unsupported file type. Please choose STEP, STP, or STL.");
        return;
      }

      // The whole file is held in memory and then Base64-encoded, which makes it about a third
      // larger, before it crosses the bridge; size reports the raw byte count.
      byte[] bytes = readAllBytes(uri);
      JSObject ret = new JSObject();
      ret.put("name", name);
      ret.put("base64", Base64.encodeToString(bytes, Base64.NO_WRAP));
      ret.put("size", bytes.length);
      call.resolve(ret);
    } catch (Exception ex) {
      call.reject("File read failed: " + ex.getMessage(), ex);
    }
  }

  /**
   * Uses the DISPLAY_NAME column from the provider's first row; if there is no cursor, no such
   * column or no row, it falls back to the URI's last path segment, which can be null.
   */
  private String getDisplayName(Uri uri) {
    Cursor cursor = getContext().getContentResolver().query(uri, null, null, null, null);
    if (cursor != null) {
      try {
        int index = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
        if (index >= 0 && cursor.moveToFirst()) {
          return cursor.getString(index);
        }
      } finally {
        cursor.close();
      }
    }
    return uri.getLastPathSegment();
  }

  /**
   * Copies the stream in 8 KB chunks until read returns -1 and closes it in the finally block; a
   * null stream becomes an exception that pickFileResult turns into a rejection.
   */
  private byte[] readAllBytes(Uri uri) throws Exception {
    InputStream inputStream = getContext().getContentResolver().openInputStream(uri);
    if (inputStream == null) {
      throw new Exception("Unable to open selected file");
    }

    try (ByteArrayOutputStream output = new ByteArrayOutputStream()) {
      byte[] buffer = new byte[8192];
      int count;
      while ((count = inputStream.read(buffer)) != -1) {
        output.write(buffer, 0, count);
      }
      return output.toByteArray();
    } finally {
      inputStream.close();
    }
  }
}
