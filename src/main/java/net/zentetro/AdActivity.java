package net.zentetro;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

public class AdActivity extends Activity {
    private AdManager adManager = null;
    private boolean isAdShown = false;
    private Handler showFailbackAdHandler = new Handler();
    /**
     * Acts only if no ad opened in time: reports a load with null, shows the fallback screen,
     * records the view and closes.
     */
    private Runnable showFailbackRunnable = new Runnable() {
        @Override // java.lang.Runnable
        public void run() {
            if (!AdActivity.this.isAdShown) {
                AdActivity.this.adManager.onAdLoaded(null);
                AdActivity.this.showFailbackAd();
                AdActivity.this.adManager.setAdViewedNow();
                AdActivity.this.closeActivity();
            }
        }
    };

    @Override // android.app.Activity
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ad_activity);
        this.adManager = AdManager.getInstance(this);
    }

    @Override // android.app.Activity
    protected void onResume() {
        super.onResume();
        // Closing the ad also finishes this activity.
        this.adManager.onAdClosed(new Runnable() {
            @Override // java.lang.Runnable
            public void run() {
                AdActivity.this.closeActivity();
            }
        });
        // Reset on every resume so an ad opened earlier does not suppress the fallback.
        this.isAdShown = false;
        this.adManager.onAdOpened(new Runnable() {
            @Override // java.lang.Runnable
            public void run() {
                AdActivity.this.isAdShown = true;
                GAManager.reportScreenView("Ad opened");
                // Cancels the pending fallback once a real ad opens.
                AdActivity.this.showFailbackAdHandler.removeCallbacks(AdActivity.this.showFailbackRunnable);
            }
        });
        this.adManager.onAdClicked(new Runnable() {
            @Override // java.lang.Runnable
            public void run() {
                GAManager.reportEvent("Paid Ad Clicked");
            }
        });
        this.adManager.show();
        // Show the fallback ad if no ad has opened within 20 seconds
        this.showFailbackAdHandler.postDelayed(this.showFailbackRunnable, 20000L);
        GAManager.reportScreenView("Loading Ad");
    }

    @Override // android.app.Activity
    protected void onPause() {
        super.onPause();
        // Leaving before an ad opens cancels the fallback; onResume posts it again.
        this.showFailbackAdHandler.removeCallbacks(this.showFailbackRunnable);
    }

    private void closeActivity() {
        // Cancelled before finishing so the fallback cannot fire after the activity is gone.
        this.showFailbackAdHandler.removeCallbacks(this.showFailbackRunnable);
        finish();
    }

    public void showFailbackAd() {
        Intent failbackAdActivityIntent = new Intent(this, FailbackAdActivity.class);
        startActivity(failbackAdActivityIntent);
    }
}
