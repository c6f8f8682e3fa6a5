// Stand-in for Google Play's in-app review service, which cannot run here: the request always
// gives a ReviewInfo and the launch completes at once, with no dialog shown.
package com.google.android.play.core.review;

import android.content.Context;

public final class ReviewManagerFactory {
    private ReviewManagerFactory() {}

    public static ReviewManager create(Context context) { return new ReviewManager(); }
}
