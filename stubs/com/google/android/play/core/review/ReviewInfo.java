// Stand-in for Google Play's in-app review service, which cannot run here: the request always
// gives a ReviewInfo and the launch completes at once, with no dialog shown.
package com.google.android.play.core.review;

public final class ReviewInfo {
    ReviewInfo() {}
}
