/*
 * Asks Google Play to show its in-app review prompt. requestReviewFlow fetches a ReviewInfo, and
 * the flow is launched on the current activity only if that request succeeds. The call rejects
 * when the request fails, and otherwise resolves with requested true once the flow completes.
 */
package com.galbezo.engineeringfileviewer;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.google.android.gms.tasks.Task;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;

@CapacitorPlugin(name = "GooglePlayReview")
public class GooglePlayReviewPlugin extends Plugin {
    @PluginMethod
    public void requestReview(PluginCall call) {
        ReviewManager manager = ReviewManagerFactory.create(getContext());
        Task<ReviewInfo> request = manager.requestReviewFlow();
        request.addOnCompleteListener(task -> {
            if (!task.isSuccessful()) {
                call.reject("Google Play review flow is unavailable.");
                return;
            }
            ReviewInfo reviewInfo = task.getResult();
            Task<Void> flow = manager.launchReviewFlow(getActivity(), reviewInfo);
            // The launch task's success is not checked, so requested true does not show whether
            // the prompt appeared.
            flow.addOnCompleteListener(done -> {
                JSObject result = new JSObject();
                result.put("requested", true);
                call.resolve(result);
            });
        });
    }
}
