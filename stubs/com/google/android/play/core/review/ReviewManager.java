// Stand-in for Google Play's in-app review service, which cannot run here: the request always
// gives a ReviewInfo and the launch completes at once, with no dialog shown.
package com.google.android.play.core.review;

import android.app.Activity;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public final class ReviewManager {
    ReviewManager() {}

    public Task<ReviewInfo> requestReviewFlow() { return Tasks.forResult(new ReviewInfo()); }

    public Task<Void> launchReviewFlow(Activity activity, ReviewInfo reviewInfo) { return Tasks.forResult(null); }
}
