/*
 * Hosts the Capacitor web app and registers its four custom plugins.
 */
package com.galbezo.engineeringfileviewer;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
  @Override
  public void onCreate(Bundle savedInstanceState) {
    // Plugins are registered before super.onCreate, which builds the bridge that loads them.
    registerPlugin(CadFilePickerPlugin.class);
    registerPlugin(GooglePlayReviewPlugin.class);
    registerPlugin(DirectDevicePlugin.class);
    registerPlugin(GooglePlayBillingPlugin.class);
    super.onCreate(savedInstanceState);
  }
}
