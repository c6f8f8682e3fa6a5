package com.galbezo.engineeringfileviewer;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.os.Looper;
import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;
import android.webkit.WebView;

import com.getcapacitor.JSObject;
import com.getcapacitor.MessageHandler;

import java.util.function.Supplier;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/** Starts MainActivity and reaches its plugins as the page does, through Capacitor's message handler. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = BridgeTest.NoServiceWorkers.class)
public abstract class BridgeTest {
    protected MainActivity activity;
    private int calls;

    @Before
    public void launch() {
        // Robolectric has no WebView provider; Capacitor checks the provider's version.
        PackageInfo provider = new PackageInfo();
        provider.packageName = "com.google.android.webview";
        provider.versionName = "120.0";
        ShadowWebView.setCurrentWebViewPackage(provider);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    protected JSONObject call(String plugin, String method) throws Exception {
        return answer(post(plugin, method));
    }

    /** Posts a call as the page does, with no options, and returns its callback id. */
    protected String post(String plugin, String method) throws Exception {
        String id = "call" + ++calls;
        JSObject message = new JSObject().put("callbackId", id).put("pluginId", plugin).put("methodName", method);
        ((MessageHandler) shadowOf(webView()).getJavascriptInterface("androidBridge")).postMessage(message.toString());
        return id;
    }

    /** Waits for the bridge's answer to the page: {success, data} or {success, error}. */
    protected JSONObject answer(String id) throws Exception {
        String js = await("No answer to " + id, () -> {
            String last = shadowOf(webView()).getLastEvaluatedJavascript();
            return last != null && last.contains("\"" + id + "\"") ? last : null;
        });
        return new JSONObject(js.substring(js.indexOf('(') + 1, js.lastIndexOf(')')));
    }

    /** Plugin methods run on Capacitor's own thread and post their work to the main looper: runs it until found gives a value. */
    protected static <T> T await(String failure, Supplier<T> found) throws Exception {
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            T value = found.get();
            if (value != null) return value;
            Thread.sleep(10);
        }
        throw new AssertionError(failure);
    }

    protected static String error(JSONObject answer) throws Exception {
        return answer.getJSONObject("error").getString("message");
    }

    private WebView webView() {
        return activity.getBridge().getWebView();
    }

    @Implements(ServiceWorkerController.class)
    public static class NoServiceWorkers {
        @Implementation
        protected static ServiceWorkerController getInstance() {
            return new ServiceWorkerController() {
                @Override public ServiceWorkerWebSettings getServiceWorkerWebSettings() { return null; }
                @Override public void setServiceWorkerClient(ServiceWorkerClient client) {}
            };
        }
    }
}
