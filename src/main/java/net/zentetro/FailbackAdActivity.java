/*
 * A screen shown in place of a network ad, with a close button and a button that opens the store's
 * search for the publisher's apps. Each time it resumes, it counts as an ad view in AdManager and
 * reports a screen view.
 */
package net.zentetro;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

public class FailbackAdActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.failback_ad);
	}

	public void closeActivity(View view) {
		finish();
	}

	/**
	 * If no app handles the market link, it returns before the toast, so the user sees nothing
	 * happen.
	 */
	public void onBtnInstallClick(View view) {
		Intent goToMarket = new Intent(Intent.ACTION_VIEW);
		Uri data = Uri.parse("market://search?q=pub:SamplePublisher");
		goToMarket.setData(data);
		try {
			startActivity(goToMarket);
		} catch (ActivityNotFoundException e) {
			// No store app handles the market link.
			return;
		}
		
		Toast.makeText(this, "Open Store", Toast.LENGTH_SHORT).show();
	}
	
	@Override
	protected void onResume() {
		super.onResume();

		// Counts as an ad view on every resume, and creates the AdManager singleton with this
		// activity if none exists yet.
		AdManager.getInstance(this).setAdViewedNow();

		GAManager.reportScreenView("Failback Ad");
	}
}
