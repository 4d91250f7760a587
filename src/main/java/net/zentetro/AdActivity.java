/*
 * Shows an ad through the shared AdManager each time the activity resumes, and finishes when the
 * ad closes. A delayed runnable serves as a fallback: if no open callback has set isAdShown within
 * 20 seconds, it starts FailbackAdActivity, marks the ad viewed and finishes. Opening an ad,
 * pausing or closing cancels the pending runnable.
 */
package net.zentetro;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

public class AdActivity extends Activity {
    private AdManager adManager = null;
    private boolean isAdShown = false;
    /**
     * A no-argument Handler posts to the looper of the thread that creates the activity.
     */
    private Handler showFailbackAdHandler = new Handler();
    private Runnable showFailbackRunnable = new Runnable() {
        @Override
        public void run() {
            if (!isAdShown) {
                adManager.onAdLoaded(null);
                showFailbackAd();
                adManager.setAdViewedNow();
                closeActivity();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ad_activity);
        adManager = AdManager.getInstance(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        adManager.onAdClosed(new Runnable() {
            @Override
            public void run() {
                closeActivity();
            }
        });
        // Resets on every resume so an ad opened earlier cannot suppress this round's fallback.
        isAdShown = false;
        // The callbacks are registered before show() so that events from this show reach them.
        adManager.onAdOpened(new Runnable() {
            @Override
            public void run() {
                isAdShown = true;
                GAManager.reportScreenView("Ad opened");
                showFailbackAdHandler.removeCallbacks(showFailbackRunnable);
            }
        });
        adManager.onAdClicked(new Runnable() {
            @Override
            public void run() {
                GAManager.reportEvent("Paid Ad Clicked");
            }
        });
        adManager.show();
        // Show the fallback ad if no ad has opened within 20 seconds
        showFailbackAdHandler.postDelayed(showFailbackRunnable, 20000);
        GAManager.reportScreenView("Loading Ad");
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Leaving before an ad opens cancels the fallback; onResume posts it again.
        showFailbackAdHandler.removeCallbacks(showFailbackRunnable);
    }

    private void closeActivity() {
        // Cancels the pending fallback so it cannot fire after finish.
        showFailbackAdHandler.removeCallbacks(showFailbackRunnable);
        finish();
    }

    public void showFailbackAd() {
        Intent failbackAdActivityIntent = new Intent(this, FailbackAdActivity.class);
        startActivity(failbackAdActivityIntent);
    }
}
