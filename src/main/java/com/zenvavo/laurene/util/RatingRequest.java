package com.zenvavo.laurene.util;

import android.app.Activity;
import android.content.Context;

import androidx.annotation.NonNull;

import com.zenvavo.laurene.data.Settings;
import com.google.android.gms.tasks.Task;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;

import java.util.Date;

public class RatingRequest {
    // Determines if the app rating prompt is due.
    private static boolean isRatingPromptDue(Context context) {
        Settings settings = Settings.getInstance();
        Date ratingDate = settings.getRatingPromptDate(context);
        long period = (new Date()).getTime() - ratingDate.getTime();

        // 31536000000 ms is 365 × 86400000, or 365 days. If the stored date is still at epoch
        // zero, the period exceeds both thresholds, so the count is reset and the prompt counts as
        // due.
        if (period > 31536000000L) {
            // At least 365 days from the last prompt, so we can reset the prompt count.
            settings.setRatingPromptCount(context, 0);
        }

        // At least 14 days from the last prompt and fewer than 3 prompts (over 365 days).
        return period > 1209600000L &&
                settings.getRatingPromptCount(context) < 3;
    }

    private static void incrementRatingPromptCount(Context context) {
        int ratingRequestCount = Settings.getInstance().getRatingPromptCount(context) + 1;

        Settings.getInstance().setRatingPromptCount(context, ratingRequestCount);
    }

    private static void onRatingFlowComplete(Activity activity, Task<Void> task) {
        // This runs on completion whether or not a review was shown. Each completed flow therefore
        // restarts the 14-day wait and counts as one prompt.
        Settings.getInstance().setRatingPromptDate(activity, new Date());
        incrementRatingPromptCount(activity);
    }

    private static void launchReviewFlow(ReviewManager reviewManager, Activity activity, Task<ReviewInfo> task) {
        // When the request fails or yields no ReviewInfo, nothing is stored, so the next eligible
        // call tries again.
        if (task.isSuccessful()) {
            ReviewInfo reviewInfo = task.getResult();

            if (reviewInfo != null) {
                Task<Void> flow = reviewManager.launchReviewFlow(activity, reviewInfo);
                flow.addOnCompleteListener(flowTask -> onRatingFlowComplete(activity, flowTask));
            }
        }
    }

    private static void requestRatingReview(Activity activity) {
        ReviewManager manager = ReviewManagerFactory.create(activity);
        Task<ReviewInfo> request = manager.requestReviewFlow();

        request.addOnCompleteListener(task -> launchReviewFlow(manager, activity, task));
    }

    /**
     * Shows a rating review request if the criteria are met.
     * <p>
     * Requirements:
     * * Allow at least 14 days since the rating timer started or the last prompt, and
     * * Display the prompt no more than 3x in a year.
     *
     * @param activity Activity hosting the review.
     */
    public static void showRatingRequestIfEligible(Activity activity) {
        if (isRatingPromptDue(activity)) {
            requestRatingReview(activity);
        }
    }

    /**
     * Starts the rating request timer if necessary.
     */
    public static void startRatingRequestTimerIfNeeded(@NonNull Context context) {
        Settings settings = Settings.getInstance();
        Date ratingDate = settings.getRatingPromptDate(context);

        // A time of zero marks an unset date. Setting it only then keeps an earlier start or
        // prompt date from being pushed forward.
        if (ratingDate.getTime() == 0) {
            settings.setRatingPromptDate(context, new Date());
        }
    }
}
