/*
 * Picks and shows one interstitial ad from up to three networks (MoPub, AdMob and the Facebook
 * Audience Network SDK), which are loaded side by side, and keeps the last ad-view time and load
 * success and failure counts in SharedPreferences. One instance is shared through getInstance, and
 * its constructor builds all three ad objects and their listeners. load() asks each network that
 * is neither loading nor already loaded for an ad. show() shows one ready ad, chosen by remote
 * config, or, if none is ready, loads and retries once one arrives. Callers register Runnables
 * that the listeners run once and then clear.
 */
package net.zentetro;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Handler;
import android.util.Log;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.InterstitialAdListener;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.mopub.mobileads.MoPubErrorCode;
import com.mopub.mobileads.MoPubInterstitial;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class AdManager {
	/**
	 * Preferences file holding the last ad-view timestamp and the success and failure counts, so
	 * they survive restarts.
	 */
	private static final String PREFS_NAME = "zentetro_admanager";
	private static final String TAG = "AdManager";
    private static final String TS_LAST_AD_VIEW = "ts_last_ad_view";
    private static final String AD_SUCCESS_COUNT = "ad_success_count";
    private static final String AD_FAILURE_COUNT = "ad_failure_count";
    private static final String STR_ADMOB = "admob";
    private static final String STR_FB = "FB";
    private static final String STR_MOPUB = "mopub";
	
	/**
	 * Shared instance. Every listener reads and clears callbacks and flags through this field, not
	 * through AdManager.this.
	 */
	private static AdManager staticInstanceAdManager = null;
	/**
	 * Defaults only; chooseAdNetwork overwrites both from ControlConfig, and being static the last
	 * remote values stay in force afterwards.
	 */
	private static String primaryAdVendor = STR_MOPUB;
	private static String fallbackAdVendor = STR_ADMOB;
	
	private InterstitialAd mAdmobInterstitialAd = null;
	com.facebook.ads.InterstitialAd mFBInterstitialAd = null;
	private MoPubInterstitial mMoPubInterstitialAd;
	
	SharedPreferences sharedPreferences = null;
	
	/**
	 * Seconds since the epoch; -1 means not yet read from preferences.
	 */
	private long utcLastAdView = -1;
	/**
	 * Set before a network's load request and cleared by that network's loaded or failed callback;
	 * load() skips a network whose flag is set.
	 */
	private boolean isAdmobAdLoading = false;
	private boolean isFBAdLoading = false;
	/**
	 * True between the FB displayed and dismissed callbacks; load() requests no new FB ad during
	 * that time.
	 */
	private boolean isFBAdDisplayed = false;
	private boolean isMopubLoading = false;
	
	/**
	 * Starts at 1, and the stored default is also 1, so getFillRate never divides by zero while
	 * the counts only grow.
	 */
	private long adSuccessCount = 1;
	private long adFailureCount = 0;
	
	/**
	 * Each callback runs at most once: the listener that fires it sets it back to null right after
	 * running it.
	 */
	private Runnable onAdClosedCallback = null;
	private Runnable onAdFailedToLoadCallback = null;
	private Runnable onAdLoadedCallback = null;
	private Runnable onAdOpenedCallback = null;
	private Runnable onAdClickedCallback = null;
	

	/**
	 * Reads the saved counts before initAd, so increments from listeners continue from the stored
	 * totals.
	 */
	private AdManager (Activity context) {
		sharedPreferences  = context.getSharedPreferences(PREFS_NAME, 0);
		
		adSuccessCount = sharedPreferences.getLong(AD_SUCCESS_COUNT, 1);
		adFailureCount = sharedPreferences.getLong(AD_FAILURE_COUNT, 0);

		initAd(context);
	}
	
	/**
	 * The context is used only on the first call; later calls get the existing instance whatever
	 * activity they pass.
	 */
	public static AdManager getInstance(Activity context) {
		if (staticInstanceAdManager == null) {
			staticInstanceAdManager = new AdManager(context);
		}

		return staticInstanceAdManager;
	}
	
	/**
	 * Reads the stored value lazily once; if nothing was ever stored (0), stamps the current time,
	 * so a first call returns now rather than 0.
	 */
	public long getUTCLastAdView() {
		if (utcLastAdView < 0) {
			utcLastAdView = sharedPreferences.getLong(TS_LAST_AD_VIEW, 0);
		}
		
		if (utcLastAdView == 0) {
			setAdViewedNow();
		}
		
		return utcLastAdView;
	}
	
	/**
	 * Replaces any earlier loaded callback; it runs when the first of the networks reports a load,
	 * then is cleared.
	 */
	public void load(Runnable onLoadCallback) {
		this.onAdLoaded(onLoadCallback);
		
		this.load();
	}
	
	public void load() {
		// Returns early only when all three networks are loading; otherwise each idle network is
		// checked below.
		if (isAdmobAdLoading && isFBAdLoading && isMopubLoading) {
			Log.i(TAG, "Still loading previous Ad request");
			return;
		}
		
		// isLoaded is true only when all three networks hold an ad, so one missing ad is enough to
		// fall through to the requests.
		if(isLoaded()) {
			Log.i(TAG, "Already loaded Ad");
			return;
		} else {
			if (!isAdmobAdLoading && ! mAdmobInterstitialAd.isLoaded()) {
				isAdmobAdLoading = true;
				
				Log.i(TAG, "Loading Admob Ad");
				
				// Emulators are marked as test devices, so AdMob serves test ads there.
				AdRequest adRequest = new AdRequest.Builder().addTestDevice(
						AdRequest.DEVICE_ID_EMULATOR).build();

				mAdmobInterstitialAd.loadAd(adRequest);
			}
		
			// If loadAd throws, isFBAdLoading is already true and stays true until an FB listener
			// callback clears it.
			if (!isFBAdLoading && ! staticInstanceAdManager.isFBAdDisplayed && ! mFBInterstitialAd.isAdLoaded()) {
				isFBAdLoading = true;
				
				Log.i(TAG, "Loading FB Ad");
				try {
					mFBInterstitialAd.loadAd();
				} catch (Exception ex) {
					Log.e(TAG, "Exception loadin FB ad: " + ex.getMessage());
				}
			}
			
			// Ready means MoPub already holds an ad; a MoPub request is made only when it does
			// not.
			if (!isMopubLoading && (mMoPubInterstitialAd == null || !mMoPubInterstitialAd.isReady())) {
				isMopubLoading= true;

				Log.i(TAG, "Loading MoPub Ad");
				mMoPubInterstitialAd.load();
			}
		}
	}
	
	public boolean isLoaded() {
		return mAdmobInterstitialAd.isLoaded() && mFBInterstitialAd.isAdLoaded() && mMoPubInterstitialAd.isReady();
	}
	
	public void show(Runnable onShowCallback) {
		this.onAdOpened(onShowCallback);
		
		this.show();
	}
	
	/**
	 * Lists ready networks in the order MoPub, AdMob, FB; that order decides the pick in
	 * chooseAdNetwork when neither configured vendor is ready.
	 */
	public void show() {
        ArrayList<String> availableNetworks = new ArrayList<String>();
        if (mMoPubInterstitialAd.isReady()) {
        	availableNetworks.add(STR_MOPUB);
    	}
    
        if (mAdmobInterstitialAd.isLoaded()) {
        	availableNetworks.add(STR_ADMOB);
    	}
    	
        if (mFBInterstitialAd.isAdLoaded()) {
        	availableNetworks.add(STR_FB);
    	}
        
        String chosenNetwork = chooseAdNetwork(availableNetworks.toArray(new String[0]));
        Log.i(TAG, "Selected network: " + chosenNetwork);
        
        // Nothing ready: request ads and show again when the first network loads. If that show
        // also finds nothing, it loads again, and so on.
        if (chosenNetwork == null){
        	// load(Runnable) replaces onAdLoadedCallback, so the earlier callback is captured and
        	// run inside the new one so it is not lost.
        	final Runnable prevOnAdLoaded = onAdLoadedCallback;
        	
        	this.load(new Runnable() {		
    			@Override
    			public void run() {
    				if (prevOnAdLoaded != null) {
    					prevOnAdLoaded.run();
    				}
    				
    				AdManager.this.show();
    			}
    		});
        }
        else if (chosenNetwork.equals(STR_FB)) {
        	mFBInterstitialAd.show();
        }
        else if (chosenNetwork.equals(STR_ADMOB)) {
        	mAdmobInterstitialAd.show();
        }
        else if (chosenNetwork.equals(STR_MOPUB)) {
        	mMoPubInterstitialAd.show();
        }
	}

	/**
	 * Share of load callbacks that succeeded. With the initial counts 1 and 0 it returns 1.0;
	 * after 3 more successes and 1 failure it is 4 / (4 + 1) = 0.8.
	 */
	public double getFillRate() {
		return (double)adSuccessCount / (adSuccessCount + adFailureCount);
	}
	
	/**
	 * Each setter replaces the single stored callback; passing null cancels it.
	 */
	public void onAdClosed(Runnable onAdClosedCallback) {
		this.onAdClosedCallback = onAdClosedCallback;
	}
	
	public void onAdFailedToLoad(Runnable onAdFailedToLoadCallback) {
		this.onAdFailedToLoadCallback = onAdFailedToLoadCallback;
	}
	
	public void onAdLoaded(Runnable onAdLoadedCallback) {
		this.onAdLoadedCallback = onAdLoadedCallback;
	}
	
	public void onAdOpened(Runnable onAdOpenedCallback) {
		this.onAdOpenedCallback = onAdOpenedCallback;
	}
	
	public void onAdClicked(Runnable onAdClickedCallback) {
		this.onAdClickedCallback = onAdClickedCallback;
	}

	/**
	 * Stores whole seconds, matching the unit getUTCLastAdView returns.
	 */
	public void setAdViewedNow() {
      	long ts_now = System.currentTimeMillis() / 1000;
      	setUTCLastAdView(ts_now);
	}

	
	
	
	/**
	 * The listeners below map each network's events onto the shared callbacks. Shown or opened
	 * events record the view time before running the opened callback, and loaded or failed events
	 * update the counts and clear the loading flag.
	 */
	private void initAd(Activity context) {
		if (context instanceof Activity)  {			
	        mMoPubInterstitialAd = new MoPubInterstitial(context, context.getString(R.string.mopub_ad_unit_id));
	        mMoPubInterstitialAd.setInterstitialAdListener(new MoPubInterstitial.InterstitialAdListener() {
	        	@Override
	            public void onInterstitialShown(MoPubInterstitial interstitial) {
	                Log.i(TAG, "MoPub Ad shown");
	                
	                AdManager.this.setAdViewedNow();
	                
        			// Run then clear, so a callback registered by show(Runnable) fires for one ad
        			// only.
        			if (staticInstanceAdManager.onAdOpenedCallback != null) {
        				staticInstanceAdManager.onAdOpenedCallback.run();
        				staticInstanceAdManager.onAdOpened(null);
        			}
	            }
	            
	            @Override
	            public void onInterstitialLoaded(MoPubInterstitial interstitial) {
	            	Log.i(TAG, "MoPub Ad Loaded");
	                AdManager.this.incrementAdSuccessCount();
	                
	    			// Cleared before running the callback, so a callback that calls load() can
	    			// request MoPub again.
	    			staticInstanceAdManager.isMopubLoading = false;
	    			if (staticInstanceAdManager.onAdLoadedCallback != null) {
	    				staticInstanceAdManager.onAdLoadedCallback.run();
	    				staticInstanceAdManager.onAdLoaded(null);
	    			}
	            }
	            
	            @Override
	            public void onInterstitialFailed(MoPubInterstitial interstitial, MoPubErrorCode errorCode) {
	            	Log.e(TAG, "MoPub Ad Failed to load. Error code:" + errorCode);
	                AdManager.this.incrementAdFailureCount();
	                
	    			staticInstanceAdManager.isMopubLoading = false;

    				if (staticInstanceAdManager.onAdFailedToLoadCallback != null) {
    					staticInstanceAdManager.onAdFailedToLoadCallback.run();
    					staticInstanceAdManager.onAdFailedToLoad(null);
    				}
	            }
	            
	            @Override
	            public void onInterstitialDismissed(MoPubInterstitial interstitial) {
	                Log.i(TAG, "MoPub Ad dismissed");
	                
        			if (staticInstanceAdManager.onAdClosedCallback != null) {
        				staticInstanceAdManager.onAdClosedCallback.run();
        				staticInstanceAdManager.onAdClosed(null);
        			}
	            }
	            
	            @Override
	            public void onInterstitialClicked(MoPubInterstitial interstitial) {
	                Log.i(TAG, "MoPub Ad Clicked.");

        			if (staticInstanceAdManager.onAdClickedCallback != null) {
        				staticInstanceAdManager.onAdClickedCallback.run();
        				staticInstanceAdManager.onAdClicked(null);
        			}
	            }
	        });     
		}
		
		mAdmobInterstitialAd = new InterstitialAd(context);
		mAdmobInterstitialAd.setAdUnitId(context.getString(R.string.admob_ad_unit_id));
		
		mAdmobInterstitialAd.setAdListener(new AdListener() {

			@Override
			public void onAdClosed() {
				Log.i(TAG, "Admob Ad dismissed");
				
    			if (staticInstanceAdManager.onAdClosedCallback != null) {
    				staticInstanceAdManager.onAdClosedCallback.run();
    				staticInstanceAdManager.onAdClosed(null);
    			}
			}

			@Override
			public void onAdFailedToLoad(int errorCode) {
				Log.e(TAG, "Admob Ad Failed to load. Error code:" + errorCode);
                AdManager.this.incrementAdFailureCount();
                
    			// Same pattern as MoPub: count, clear the flag, then run the one-shot failure
    			// callback.
    			staticInstanceAdManager.isAdmobAdLoading = false;
				if (staticInstanceAdManager.onAdFailedToLoadCallback != null) {
					staticInstanceAdManager.onAdFailedToLoadCallback.run();
					staticInstanceAdManager.onAdFailedToLoad(null);
				}
			}

			@Override
			public void onAdLoaded() {
				Log.i(TAG, "Admob Ad Loaded");
                AdManager.this.incrementAdSuccessCount();
                
    			staticInstanceAdManager.isAdmobAdLoading = false;
				if (staticInstanceAdManager.onAdLoadedCallback != null) {
					staticInstanceAdManager.onAdLoadedCallback.run();
					staticInstanceAdManager.onAdLoaded(null);
				}
			}

			@Override
			public void onAdOpened() {
				Log.i(TAG, "Admob Ad shown");
				
				AdManager.this.setAdViewedNow();
				
				if (staticInstanceAdManager.onAdOpenedCallback != null) {
					staticInstanceAdManager.onAdOpenedCallback.run();
					staticInstanceAdManager.onAdOpened(null);
				}
			}

			@Override
			public void onAdLeftApplication() {
				Log.i(TAG, "Admob Ad Clicked (Left Application)");
				
				// AdMob reports leaving the app, not the click itself, as the clicked event.
				if (staticInstanceAdManager.onAdClickedCallback != null) {
					staticInstanceAdManager.onAdClickedCallback.run();
					staticInstanceAdManager.onAdClicked(null);
				}
			}
		});

		mFBInterstitialAd = new com.facebook.ads.InterstitialAd(context,
				context.getString(R.string.fb_ad_unit_id));

		mFBInterstitialAd
				.setAdListener(new InterstitialAdListener() {
					@Override
					public void onError(Ad ad, AdError error) {
						Log.e(TAG, "FB Ad load error (" + error.getErrorCode() + "):" + error.getErrorMessage());
						AdManager.this.incrementAdFailureCount();
						
						// Depending on the error code, the loading flag is reset immediately or after a delay
						if (error.getErrorCode() == 1002) {
							// The flag stays true for the 30-minute delay, so load() makes no FB
							// request until then, and the failure callback is delayed too. The
							// Handler posts to the thread that built it.
							Handler handler = new Handler();
							handler.postDelayed(new Runnable() {
								@Override
								public void run() {
			    					staticInstanceAdManager.isFBAdLoading = false;

									if (staticInstanceAdManager.onAdFailedToLoadCallback != null) {
										staticInstanceAdManager.onAdFailedToLoadCallback.run();
										staticInstanceAdManager.onAdFailedToLoad(null);
									}
								}
							}, 30 * 60 * 1000); // 30 mins
						}
						else if (error.getErrorCode() == 2000 || error.getErrorCode() == 2001) {
							// Codes 2000 and 2001 block FB requests for 30 seconds before clearing
							// the flag and running the failure callback.
							Handler handler = new Handler();
							handler.postDelayed(new Runnable() {
								@Override
								public void run() {
			    					staticInstanceAdManager.isFBAdLoading = false;

									if (staticInstanceAdManager.onAdFailedToLoadCallback != null) {
										staticInstanceAdManager.onAdFailedToLoadCallback.run();
										staticInstanceAdManager.onAdFailedToLoad(null);
									}
								}
							}, 30 * 1000); // 30 secs
						}
						else if (error.getErrorCode() == 1001) {
							// Code 1001 gets the same 30-second wait as 2000 and 2001.
							Handler handler = new Handler();
							handler.postDelayed(new Runnable() {
								@Override
								public void run() {
			    					staticInstanceAdManager.isFBAdLoading = false;

									if (staticInstanceAdManager.onAdFailedToLoadCallback != null) {
										staticInstanceAdManager.onAdFailedToLoadCallback.run();
										staticInstanceAdManager.onAdFailedToLoad(null);
									}
								}
							}, 30 * 1000); // 30 secs
						} else {
			    			// Any other code clears the flag at once, so the next load() may ask
			    			// FB again straight away.
			    			staticInstanceAdManager.isFBAdLoading = false;
			    			
							if (staticInstanceAdManager.onAdFailedToLoadCallback != null) {
								staticInstanceAdManager.onAdFailedToLoadCallback.run();
								staticInstanceAdManager.onAdFailedToLoad(null);
							}
						}
					}

					@Override
					public void onAdLoaded(Ad ad) {
						Log.i(TAG, "FB Ad Loaded");
						AdManager.this.incrementAdSuccessCount();
						
						staticInstanceAdManager.isFBAdLoading = false;
						if (staticInstanceAdManager.onAdLoadedCallback!= null) {
							staticInstanceAdManager.onAdLoadedCallback.run();
							staticInstanceAdManager.onAdLoaded(null);
						}
					}

					@Override
					public void onAdClicked(Ad ad) {
						Log.i(TAG, "FB Ad Clicked");
						if (staticInstanceAdManager.onAdClickedCallback != null) {
							staticInstanceAdManager.onAdClickedCallback.run();
							staticInstanceAdManager.onAdClicked(null);
						}
					}

					@Override
					public void onInterstitialDisplayed(Ad ad) {
						Log.i(TAG, "FB Ad shown");
						AdManager.this.setAdViewedNow();
						
						// Marks FB as showing so load() does not replace the displayed ad; cleared
						// on dismissal below.
						staticInstanceAdManager.isFBAdDisplayed = true;
						
						if (staticInstanceAdManager.onAdOpenedCallback != null) {
							staticInstanceAdManager.onAdOpenedCallback.run();
							staticInstanceAdManager.onAdOpened(null);
						}
					}

					@Override
					public void onInterstitialDismissed(Ad ad) {
						Log.i(TAG, "FB Ad dismissed");
						staticInstanceAdManager.isFBAdDisplayed = false;

						if (staticInstanceAdManager.onAdClosedCallback != null) {
							staticInstanceAdManager.onAdClosedCallback.run();
							staticInstanceAdManager.onAdClosed(null);
						}
					}
				});
	}
	
	/**
	 * Updates the cached value and writes it with commit(), which saves synchronously.
	 */
	private void setUTCLastAdView(long utcLastAdView) {
		this.utcLastAdView = utcLastAdView;
		SharedPreferences.Editor editor = sharedPreferences.edit();
		
        editor.putLong(TS_LAST_AD_VIEW, utcLastAdView);
        editor.commit(); 
	}

	/**
	 * The count is written on every load event, so getFillRate reflects totals across app runs.
	 */
	private void incrementAdSuccessCount() {
        adSuccessCount++;
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putLong(AD_SUCCESS_COUNT, adSuccessCount);
        editor.commit();
	}
	
	private void incrementAdFailureCount() {
        adFailureCount++;
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putLong(AD_FAILURE_COUNT, adFailureCount);
        editor.commit();
	}

	/**
	 * No ready network gives null, and one gives that network. With several, the configured
	 * primary wins if ready, then the fallback, then the first in show()'s order. Example: ready
	 * [admob, FB] with primary mopub and fallback admob gives admob.
	 */
	private String chooseAdNetwork(String[] availableNetworks) {
		String resultNetwork;
		
		if (availableNetworks.length == 0) {
            resultNetwork = null;
        } else if (availableNetworks.length == 1) {            
            resultNetwork = availableNetworks[0];
        } else {
        	// Remote values replace the defaults only when the key exists in the config; a missing
        	// key keeps the previous choice.
        	String key = "primary_ad_vendor";
        	if (ControlConfig.getString(key) != null) {
				 primaryAdVendor = ControlConfig.getString(key);
			 }

			key = "fallback_ad_vendor";
        	if (ControlConfig.getString(key) != null) {
				 fallbackAdVendor = ControlConfig.getString(key);
			}
        	
        	
            final List<String> availableNetworksList = Arrays.asList(availableNetworks);
            if (availableNetworksList.contains(primaryAdVendor)) {
            	resultNetwork = primaryAdVendor;
            } else if (availableNetworksList.contains(fallbackAdVendor)) {
            	resultNetwork = fallbackAdVendor;
            } else {
            	resultNetwork = availableNetworks[0];
            }
        }

        return resultNetwork;
    }

}
