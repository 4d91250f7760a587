// Replacement for the AppRate library (not served by a registry): counts launches and the days
// since the first launch, and once both minimums are reached asks the user to rate the app.
package com.tjeannin.apprate;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

public class AppRate implements DialogInterface.OnClickListener {
    private static final String PREFS_NAME = "apprate_prefs";
    private static final String KEY_LAUNCHES = "launch_count";
    private static final String KEY_FIRST_LAUNCH = "date_firstlaunch";
    private static final String KEY_DONT_SHOW = "dont_show_again";

    private final Activity activity;
    private final SharedPreferences prefs;
    private long minLaunchesUntilPrompt = 0;
    private long minDaysUntilPrompt = 0;

    public AppRate(Activity activity) {
        this.activity = activity;
        this.prefs = activity.getSharedPreferences(PREFS_NAME, 0);
    }

    public AppRate setMinLaunchesUntilPrompt(long minLaunchesUntilPrompt) {
        this.minLaunchesUntilPrompt = minLaunchesUntilPrompt;
        return this;
    }

    public AppRate setMinDaysUntilPrompt(long minDaysUntilPrompt) {
        this.minDaysUntilPrompt = minDaysUntilPrompt;
        return this;
    }

    /**
     * Counts this launch and shows the rate dialog when both minimums are reached.
     */
    public void init() {
        if (prefs.getBoolean(KEY_DONT_SHOW, false)) {
            return;
        }

        long launches = prefs.getLong(KEY_LAUNCHES, 0) + 1;
        long firstLaunch = prefs.getLong(KEY_FIRST_LAUNCH, 0);
        if (firstLaunch == 0) {
            firstLaunch = System.currentTimeMillis();
        }
        prefs.edit().putLong(KEY_LAUNCHES, launches).putLong(KEY_FIRST_LAUNCH, firstLaunch).commit();

        long daysSinceFirst = (System.currentTimeMillis() - firstLaunch) / (24L * 60 * 60 * 1000);
        if (launches >= minLaunchesUntilPrompt && daysSinceFirst >= minDaysUntilPrompt) {
            new AlertDialog.Builder(activity)
                    .setTitle("Rate this app")
                    .setMessage("If you enjoy using this app, please take a moment to rate it. Thanks for your support!")
                    .setPositiveButton("Rate it!", this)
                    .setNeutralButton("Later", this)
                    .setNegativeButton("No thanks", this)
                    .show();
        }
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        switch (which) {
            case DialogInterface.BUTTON_POSITIVE:
                activity.startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse("market://details?id=" + activity.getPackageName())));
                prefs.edit().putBoolean(KEY_DONT_SHOW, true).commit();
                break;
            case DialogInterface.BUTTON_NEGATIVE:
                prefs.edit().putBoolean(KEY_DONT_SHOW, true).commit();
                break;
            default:
                // Later: ask again after another round of launches.
                prefs.edit().putLong(KEY_LAUNCHES, 0).commit();
                break;
        }
        dialog.dismiss();
    }
}
