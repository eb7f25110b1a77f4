/*
 * Keeps a persistent count of show calls and a rated flag, and asks for a rating through a
 * five-star dialog only when the count hits a multiple of showOnCall and no rating has been given.
 * Confirming hands the chosen stars to rate, which sets the flag before choosing the store or a
 * mail composer. The "later" button and cancelling leave the flag unset, so the dialog returns on
 * the next multiple.
 */
package com.lorveto;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.widget.RatingBar;

/**
 * Asks for a rating on the Nth call of show() and every Nth after, until the user has rated. A
 * rating of at least storeThreshold stars opens the store page; a lower one, a mail to feedbackMail.
 */
public class RaterDialog {

    /**
     * The preference file holding the "calls" counter and the "rated" flag; both survive restarts.
     */
    static final String PREFS = "rater_dialog";

    private final Activity activity;
    private final DialogInterface.OnDismissListener onDismissListener;
    private final float initialRating;
    private final int showOnCall;
    private final int storeThreshold;
    private final String feedbackMail;
    private final boolean cancelable;
    private final SharedPreferences prefs;

    /**
     * showOnCall must be positive, since show takes the call count modulo it.
     */
    public RaterDialog(Activity activity, DialogInterface.OnDismissListener onDismissListener, float initialRating,
                       int showOnCall, int storeThreshold, String feedbackMail, boolean cancelable) {
        this.activity = activity;
        this.onDismissListener = onDismissListener;
        this.initialRating = initialRating;
        this.showOnCall = showOnCall;
        this.storeThreshold = storeThreshold;
        this.feedbackMail = feedbackMail;
        this.cancelable = cancelable;
        prefs = activity.getSharedPreferences(PREFS, Activity.MODE_PRIVATE);
    }

    public void show() {
        // The counter grows on every call, even after a rating. Example with showOnCall 2: calls 1
        // and 3 return early, while calls 2 and 4 show the dialog.
        int calls = prefs.getInt("calls", 0) + 1;
        prefs.edit().putInt("calls", calls).apply();
        if (prefs.getBoolean("rated", false) || calls % showOnCall != 0) {
            return;
        }
        // Whole stars only, starting from initialRating.
        final RatingBar ratingBar = new RatingBar(activity);
        ratingBar.setNumStars(5);
        ratingBar.setStepSize(1.0f);
        ratingBar.setRating(initialRating);
        new AlertDialog.Builder(activity)
                .setTitle(R.string.rate_title)
                .setView(ratingBar)
                .setCancelable(cancelable)
                .setOnDismissListener(onDismissListener)
                .setNegativeButton(R.string.rate_later, null)
                .setPositiveButton(R.string.rate_now, (dialog, which) -> rate(ratingBar.getRating()))
                .show();
    }

    private void rate(float rating) {
        // Saved before any page opens, so the user is not asked again whichever way the rating
        // goes.
        prefs.edit().putBoolean("rated", true).apply();
        // Compares the stars with the int threshold: with 4, a rating of 4.0 or 5.0 goes to the
        // store and 3.0 goes to mail.
        if (rating >= storeThreshold) {
            Intent store = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + activity.getPackageName()));
            // A market: link needs a store app; when startActivity throws, the same intent is
            // retried with the web listing address.
            try {
                activity.startActivity(store);
            } catch (Exception e) {
                store.setData(Uri.parse("http://play.google.com/store/apps/details?id=" + activity.getPackageName()));
                activity.startActivity(store);
            }
        } else {
            activity.startActivity(new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + feedbackMail)));
        }
    }
}
