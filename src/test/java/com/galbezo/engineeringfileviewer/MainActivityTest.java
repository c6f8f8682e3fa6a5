package com.galbezo.engineeringfileviewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.provider.Settings;

import org.junit.Test;

public class MainActivityTest extends BridgeTest {
    @Test
    public void startsTheBridgeWithAllFourPluginsAndAnswersThePage() throws Exception {
        for (String plugin : new String[] {"CadFilePicker", "GooglePlayReview", "DirectDevice", "GooglePlayBilling"}) {
            assertNotNull(plugin, activity.getBridge().getPlugin(plugin));
        }
        assertEquals("https://localhost", shadowOf(activity.getBridge().getWebView()).getLastLoadedUrl());

        // The expected id is fixed for this ANDROID_ID, so any change in how the id is derived
        // fails here.
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");
        assertEquals(
            "0241150efaf4fa288bde60ec9cac451a9e866a0ec7b73febdaad365dbd399f73",
            call("DirectDevice", "getId").getJSONObject("data").getString("deviceId"));
    }
}
