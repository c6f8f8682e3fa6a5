/*
 * Calls the review, device and file-picker plugins through the bridge. The picker tests post the
 * call, then wait for the activity-for-result intent the plugin starts. They answer that intent
 * with a file written to the cache or with a cancel, and only then read the bridge's answer to the
 * first call.
 */
package com.galbezo.engineeringfileviewer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

public class PluginJobsTest extends BridgeTest {
    @Test
    public void requestReviewResolvesRequested() throws Exception {
        assertTrue(call("GooglePlayReview", "requestReview").getJSONObject("data").getBoolean("requested"));
    }

    @Test
    public void getIdWithoutAndroidIdRejects() throws Exception {
        // No ANDROID_ID is set in this test, so getId rejects with device_unavailable.
        assertEquals("device_unavailable", error(call("DirectDevice", "getId")));
    }

    @Test
    public void pickFileOpensThePickerAndResolvesTheChosenStepFile() throws Exception {
        // Uses post rather than call, because the answer only comes after the picker returns.
        // Using call would time out before any picker result was given.
        String id = post("CadFilePicker", "pickFile");
        Intent picker = picker().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.getAction());
        assertTrue(picker.hasCategory(Intent.CATEGORY_OPENABLE));
        assertArrayEquals(
            new String[] {"application/octet-stream", "model/stl", "application/sla", "application/vnd.ms-pki.stl", "application/step", "model/step"},
            picker.getStringArrayExtra(Intent.EXTRA_MIME_TYPES));

        pick(picker, "bracket.STEP");
        JSONObject data = answer(id).getJSONObject("data");
        assertEquals("bracket.STEP", data.getString("name"));
        // These are the 13 bytes written by pick, in base64. Thirteen bytes leave one byte in the
        // last group, hence the == padding.
        assertEquals("SVNPLTEwMzAzLTIxOw==", data.getString("base64"));
        assertEquals(13, data.getInt("size"));
    }

    @Test
    public void pickFileRejectsOtherTypesAndACancelledPick() throws Exception {
        String id = post("CadFilePicker", "pickFile");
        // The .dwg name is refused, so the call rejects only after the picker has returned.
        pick(picker().intent, "drawing.dwg");
        assertEquals("Unsupported file type. Please choose STEP, STP, or STL.", error(answer(id)));

        id = post("CadFilePicker", "pickFile");
        // A cancelled result with no data rejects the call with the message cancelled.
        shadowOf(activity).receiveResult(picker().intent, Activity.RESULT_CANCELED, null);
        assertEquals("cancelled", error(answer(id)));
    }

    /**
     * The plugin starts the picker from work posted to the main looper, so await idles the looper
     * until the intent appears.
     */
    private IntentForResult picker() throws Exception {
        return await("The picker did not open", () -> shadowOf(activity).getNextStartedActivityForResult());
    }

    /** Writes a file with known bytes and hands its URI back to the waiting call, as the picker does. */
    private void pick(Intent picker, String name) throws Exception {
        File file = new File(activity.getCacheDir(), name);
        Files.write(file.toPath(), "ISO-10303-21;".getBytes(StandardCharsets.US_ASCII));
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
    }
}
