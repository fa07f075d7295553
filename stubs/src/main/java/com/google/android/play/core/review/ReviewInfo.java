// Stand-in for Play Core's com.google.android.play.core.review.ReviewInfo: the token of a review flow.
package com.google.android.play.core.review;

public class ReviewInfo {
    ReviewInfo() {
    }
}
