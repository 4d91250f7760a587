/*
 * Drives the VPN from the main screen. onCreate starts ActAPI setup in AsyncInitVPN, registers a
 * ResultReceiver that maps ActVpnService states to the button label, status image and spinner, and
 * starts a 10-second ad preload loop. The toggle button picks connect or disconnect from its
 * current label, and startVPN and stopVPN set the static vpnShouldBeConnected flag that the
 * broadcast receiver and the service read. Showing an ad may stop the VPN and set
 * connectOnAdDismiss, which onResume uses to reconnect. onPause may swap in an empty layout after
 * 5 seconds, and onResume then re-inflates and rebinds the views.
 */
package net.zentetro;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.provider.Settings;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.weltadex.dash.actclient.ActAPI;
import com.weltadex.dash.actclient.ActProxyService;
import com.weltadex.dash.actclient.ActVpnService;
import com.facebook.ads.AdSize;
import com.facebook.ads.AdView;
import com.tjeannin.apprate.AppRate;

import java.security.MessageDigest;

/**
 * Main screen with the VPN toggle, the ad banner and the status art. The flags are static so that
 * ZenteTroBroadcastReceiver and ZenteTroService can read them through static accessors, and so that
 * they outlive any one instance.
 */
public class ZenteTroActivity extends Activity{
	private static final String TAG = "ZenteTroActivity";

	
    /**
     * Self-reference for the anonymous Runnables, where this would name the Runnable instead of
     * the activity.
     */
    private ZenteTroActivity thisActivity;

    /**
     * Minimum gap in seconds between automatic ads on resume, compared against seconds derived
     * from currentTimeMillis.
     */
    private static final long AD_SHOW_INTERVAL_SEC = 120;
    /**
     * Set by showAd when it stops a connected VPN for an ad. The next onResume after ActAPI is
     * initialized clears it and calls startVPN.
     */
    private static boolean connectOnAdDismiss = false;
    /**
     * Single shared alert. Its OK button and a failed show both set it back to null, so the next
     * showAlert builds a fresh dialog.
     */
    private static AlertDialog alertEventDlg = null;

	/**
	 * Set when the service reports Failed and cleared by a toggle tap. While it is true,
	 * buttonLabelToggler alternates the VPN button between the failed and restart texts.
	 */
	private static boolean isVpnFailed = false;
	private Button btnVpnAction;
    private ImageView pandaImgView;
	private Button btnShowAd;
	/**
	 * Intended VPN state: true after startVPN, false after stopVPN, a Failed state or onDestroy.
	 * ZenteTroBroadcastReceiver and ZenteTroService read it to decide whether to reconnect.
	 */
	private static boolean vpnShouldBeConnected = false;
	/**
	 * Last created activity, which the broadcast receiver hands to ActAPI.startVpn.
	 */
	private static ZenteTroActivity instance = null;
	/**
	 * Becomes true once AsyncInitVPN has run actAPIInit. Until then, onResume leaves the VPN
	 * button alone and the task sets it itself.
	 */
	private static boolean isActInited = false;
    private ProgressBar animProcessing;
	private ResultReceiver vpnServiceResultReceiver = null;
    private AdView adView;

    public ZenteTroActivity() {
	}


    @Override
	public void onCreate(Bundle savedInstanceState) {
    	Log.i(TAG, "onCreate");
		super.onCreate(savedInstanceState);
		// Must come before the screen-view report in onResume, which uses the tracker created
		// here.
		GAManager.initialize(getApplicationContext());
		setContentView(R.layout.main);


        // Create an ad.
        adView = new AdView(this, "1608391122806764_1608391546140055", AdSize.RECTANGLE_HEIGHT_250);

        // Add the ad view to your activity layout
        LinearLayout adContainer = (LinearLayout) findViewById(R.id.banner_container);
        // onResume moves this same ad view into the new container whenever the layout has been
        // re-inflated.
        adContainer.addView(adView);

        // Initiate a generic request to load it with an ad
        adView.loadAd();


		this.thisActivity = this;
		this.btnShowAd = (Button) this.findViewById(R.id.show_ad);
		this.pandaImgView = (ImageView) this.findViewById(R.id.imgViewPanda);
        animProcessing = (ProgressBar)findViewById(R.id.anim_processing);
		this.btnVpnAction = (Button) this.findViewById(R.id.vpn_action);
        
        // Starts the ad-preload loop. It re-posts itself every 10 s until onDestroy removes it.
        adPreloadHandler.postDelayed(adPreloadRunnable, 500);


        // ActAPI setup runs in doInBackground, off the UI thread. Its view changes go through
        // runOnUiThread.
        AsyncInitVPN asyncInitVPN = new AsyncInitVPN();
        asyncInitVPN.execute();


        if( vpnServiceResultReceiver == null ) {
            // A ResultReceiver built with a null Handler runs onReceiveResult on whichever thread
            // calls send, so all view updates are posted to the UI thread.
            vpnServiceResultReceiver = new ResultReceiver(null) {
                @Override
                protected void onReceiveResult(int resultCode, Bundle resultData) {
                    Log.d(TAG, "onReceiveResult " + resultCode + " " + resultData.getString("state"));

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // The views follow ActVpnService.getState() at the moment the
                                // Runnable runs, not the resultCode that was passed in.
                                switch (ActVpnService.getState()) {
                                    case ActVpnService.Disconnected: {
                                        btnVpnAction.setText(getString(R.string.vpn_connect));
                                        pandaImgView.setImageResource(R.drawable.btn2_vpnconnect);
                                        animProcessing.setVisibility(View.INVISIBLE);
                                    }
                                    break;
                                    case ActVpnService.Connected: {
                                        btnVpnAction.setText(getString(R.string.vpn_disconnect));
                                        pandaImgView.setImageResource(R.drawable.btn_vpnconnect);
                                        animProcessing.setVisibility(View.INVISIBLE);
                                    }
                                    break;
                                    case ActVpnService.Connecting: {
                                        btnVpnAction.setText(getString(R.string.vpn_connecting));
                                        pandaImgView.setImageResource(R.drawable.btn2_vpnconnect);
                                        animProcessing.setVisibility(View.VISIBLE);
                                    }
                                    break;
                                    case ActVpnService.Retrying: {
                                        btnVpnAction.setText(getString(R.string.vpn_retrying));
                                        pandaImgView.setImageResource(R.drawable.btn2_vpnconnect);
                                        animProcessing.setVisibility(View.VISIBLE);
                                    }
                                    break;
                                    case ActVpnService.Failed: {
                                        // Clearing vpnShouldBeConnected makes shouldVpnBeConnected
                                        // return false, so the broadcast receiver won't restart
                                        // the VPN. isVpnFailed makes the label toggler show the
                                        // restart hint.
                                        isVpnFailed = true;
                                        // tell the user to reboot the phone.
                                        vpnShouldBeConnected = false;
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                showAlert(getString(R.string.vpn_failed_needs_restart));
                                            }
                                        });
                                        btnVpnAction.setText(getString(R.string.vpn_failed));
                                        pandaImgView.setImageResource(R.drawable.btn2_vpnconnect);
                                        animProcessing.setVisibility(View.INVISIBLE);
                                    }
                                    break;
                                }
                            }
                            catch(Exception ex) {
                                // Any exception while updating the views is logged and otherwise
                                // ignored.
                                Log.e(TAG, "Exception while updating VPN state" + ex.getMessage());
                            }
                        }
                    });
                }
            };
        }

        // Registered on each onCreate so that ActVpnService reports state changes to this
        // instance's views.
        ActVpnService.setVpnServiceResultReceiver(vpnServiceResultReceiver);

        // Published for ZenteTroBroadcastReceiver, which passes it to ActAPI.startVpn when
        // connectivity returns.
        instance = this;
		
		// The rating prompt waits for at least 5 days and 5 launches.
		new AppRate(this)
		.setMinDaysUntilPrompt(5)
		.setMinLaunchesUntilPrompt(5)
		.init();


        // Run GC once after 15s to collect old and unused objects
        Handler mHandler = new Handler();
        mHandler.postDelayed(new Runnable()
        {
            public void run()
            {
                System.gc();
            }
        } , 15000);

    }

    /**
     * Shared across instances. 0 means the next tick shows help_remain_free and the restart text;
     * 1 means it shows show_ad and the failed text.
     */
    private static int toggleState = 0;
    private Handler toggleHandler = new Handler();
    /**
     * Alternates labels every 2 s while the activity is resumed. onResume posts the first tick and
     * onPause removes the pending one, so the chain stops while the screen is hidden.
     */
    private Runnable buttonLabelToggler = new Runnable() {
        @Override
        public void run() {
            if( toggleState == 0 ) {
                btnShowAd.setText(R.string.help_remain_free);
                if(isVpnFailed) {
                    btnVpnAction.setText(R.string.needs_sys_restart);
                }
                toggleState = 1;
            }
            else {
                btnShowAd.setText(R.string.show_ad);
                if(isVpnFailed) {
                    btnVpnAction.setText(R.string.vpn_failed);
                }
                toggleState = 0;
            }

            // Now schedule yourself in 2s for next toggle. Kind of recursion
            toggleHandler.postDelayed(buttonLabelToggler, 2000);
        }
    };

    private Handler adPreloadHandler = new Handler();
    /**
     * Loads an ad only when AdManager reports none loaded. Otherwise the tick just reschedules
     * itself.
     */
    private Runnable adPreloadRunnable = new Runnable() {
        @Override
        public void run() {
            AdManager adm = AdManager.getInstance(thisActivity);

            if(adm.isLoaded() == false) {
                adm.load();
            }
            // run again after 10s
            adPreloadHandler.postDelayed(adPreloadRunnable, 10 * 1000);
        }
    };
    /**
     * Cleared by onPause and set by onResume. The delayed task in onPause reads it to skip freeing
     * the views if the user came back within 5 s.
     */
    private boolean is_activity_visible = true;

    @Override
    public void onResume() {
        Log.d(TAG, "onResume");

        GAManager.reportScreenView("Home Screen");

        this.is_activity_visible = true;

        // Timestamps are compared in seconds. For example, a last ad at 1000 and a current time of
        // 1150 give 150 > 120, so an ad is shown if online. A stored 0 fails the first test, so no
        // ad is shown automatically until one has been recorded.
        long utc_last_ad = AdManager.getInstance(thisActivity).getUTCLastAdView();

        long utc_current = System.currentTimeMillis()/1000;
        long elapsed_sec_last_ad = utc_current - utc_last_ad;

        if(utc_last_ad > 0 && elapsed_sec_last_ad > AD_SHOW_INTERVAL_SEC && isInternetConnected()) {
            showAd();
        }

        // Warns when the user wants the VPN up but no network is active or connecting.
        if( vpnShouldBeConnected && !isInternetConnected()) {
            showAlert(getString(R.string.no_internet));
        }

        // check if we need to set the layout as this page getting unloaded when not on screen
        if(findViewById(R.id.ParentLayout) == null) {
            // The delayed task in onPause may have swapped in empty_layout. Re-inflating creates
            // new views, so the ad view is moved into the new banner container and every view
            // field must be bound again.
            this.setContentView(R.layout.main);
            ((ViewGroup) adView.getParent()).removeView(adView);
            ((LinearLayout) findViewById(R.id.banner_container)).addView(adView);

            this.btnShowAd = (Button) this.findViewById(R.id.show_ad);
            this.pandaImgView = (ImageView) this.findViewById(R.id.imgViewPanda);
            this.animProcessing = (ProgressBar)findViewById(R.id.anim_processing);
            this.btnVpnAction = (Button) this.findViewById(R.id.vpn_action);
        }

        // Restarts the label toggler that onPause removed.
        if (toggleHandler != null) {
            toggleHandler.postDelayed(buttonLabelToggler, 2000);
        }

        // Resyncs the VPN views, because the state may have changed while the activity was paused.
        if( ActAPI.isVpnConnected() ) {
            btnVpnAction.setText(getString(R.string.vpn_disconnect));
            pandaImgView.setImageResource(R.drawable.btn_vpnconnect);
            animProcessing.setVisibility(View.INVISIBLE);
        }
        else if( isActInited) {
            // Coming back from AdActivity after showAd stopped the VPN: reconnect once and clear
            // the flag so later resumes don't reconnect again.
            if (connectOnAdDismiss) {
                connectOnAdDismiss = false;
                startVPN();
            } else {
                btnVpnAction.setText(getString(R.string.vpn_connect));
                pandaImgView.setImageResource(R.drawable.btn2_vpnconnect);
                animProcessing.setVisibility(View.INVISIBLE);
            }
        }
        btnVpnAction.setEnabled(true);

        super.onResume();
    }

    @Override
    public void onPause() {
        Log.d(TAG, "onPause");
        is_activity_visible = false;
        if (toggleHandler != null) {
            toggleHandler.removeCallbacks(buttonLabelToggler);
        }

        // memory management code
        Handler mHandler = new Handler();
        mHandler.postDelayed(new Runnable()
        {
            public void run()
            {
                // Frees the views only if the activity is still hidden after 5 s and the main
                // layout is still in place. onResume re-inflates it when it sees ParentLayout
                // missing.
                if (is_activity_visible == false) {
                    if(findViewById(R.id.ParentLayout) != null) {
                        Log.d(TAG, "Freeing up memory");
                        setContentView(R.layout.empty_layout);
                        System.gc();
                    }
                }
            }
        } , 5000);

        super.onPause();
    }

	@Override
	public void onDestroy() {
        Log.d(TAG, "onDestroy");
		// Stops the tunnel, then the ActAPI core that AsyncInitVPN started. It also clears the
		// flag so the receiver and service no longer want a connection.
		stopVPN();
		ActAPI.actStop();
        vpnShouldBeConnected  = false;
        // Ends the preload loop. Otherwise the Handler would keep re-posting the Runnable, which
        // refers to this activity.
        adPreloadHandler.removeCallbacks(adPreloadRunnable);
        adView.destroy();
		super.onDestroy();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}
	
	@Override
	   public boolean onKeyDown(int keyCode, KeyEvent event){
	      boolean isHandled = true;
	      switch(keyCode) {
	         // Back sends the task to the background instead of finishing. onDestroy, which stops
	         // the VPN, therefore does not run, and the VPN stays up.
	         case KeyEvent.KEYCODE_BACK:
	            Toast.makeText(this, "ZenteTro running in Background.",
	               Toast.LENGTH_LONG).show();
	            moveTaskToBack(true);
	            break;
	         default:
	            isHandled = super.onKeyDown(keyCode, event);
	      }
	      return isHandled;
	   }
	
	public void onBtnShowAdClick(View target) {
		showAd();
        GAManager.reportBtnTap("Install an App");
	}

	public void onBtnVPNToggleClick(View target) {
		// The current label decides the action. A tap while it reads connecting, retrying, failed
		// or the restart hint only sends the analytics report.
		if( btnVpnAction.getText().equals(getString(R.string.vpn_connect)) ) {
			// start vpn now
            if( !isInternetConnected() ) {

                showAlert(getString(R.string.no_internet));

            } else {
	            // A new attempt clears the failed flag, so the label toggler stops showing the
	            // restart hint.
	            isVpnFailed = false;
				startVPN();
            }
		}
		else if( btnVpnAction.getText().equals(getString(R.string.vpn_disconnect)) ) {
            isVpnFailed = false;
			stopVPN();
		}


        // Reports the label as it was at tap time. startVPN and stopVPN don't change the text;
        // only later state updates from the ResultReceiver do.
        GAManager.reportBtnTap(btnVpnAction.getText().toString());

	}

    public void onBtnHowFreeTap(View view) {

        Intent intent = new Intent(this, HowFreeActivity.class);
        startActivity(intent);
    }
	
	public static boolean shouldVpnBeConnected() {
		return vpnShouldBeConnected;
	}
	 
	/**
	 * Null until the first onCreate sets it.
	 */
	public static ZenteTroActivity getActiveInstance() {
		return instance;
	}

	/**
	 * Builds the same intent and request code as scheduleAlarm, so the PendingIntent matches the
	 * registered one and the repeating alarm is cancelled.
	 */
	public void cancelAlarm() {
		Intent intent = new Intent(getApplicationContext(), UsageCheckAlarmReceiver.class);
		PendingIntent pIntent = PendingIntent.getBroadcast(this, 987654, intent,
		                                                                         PendingIntent.FLAG_UPDATE_CURRENT);
		AlarmManager alarm = (AlarmManager)getSystemService(Context.ALARM_SERVICE);
		alarm.cancel(pIntent);
	}
	 

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.e(TAG, "VPN Prepared, result code:" + resultCode);
		
		// The request code is not checked, so any activity result of RESULT_OK starts the VPN.
		if (resultCode == RESULT_OK) {			
			// Start vpn tunneling
			startVPN();	
		}
	 }
	
	/**
	 * Returns the id that AsyncInitVPN stored under uuid, or the fixed default before that has
	 * happened.
	 */
	public String getUUID() {
		SharedPreferences pref = this.getSharedPreferences("fv_settings", Context.MODE_PRIVATE);
		return pref.getString("uuid", "AFV-1234-5678-910");
	}
	
    /**
     * Runs ActAPI setup in sequence: prepare, build and store the device id, set up ControlConfig
     * and the event handler, then init ActAPI with the data directory. After that it marks
     * isActInited, sets the button, selects the accelerator, schedules the usage alarm and starts
     * the core on its own thread.
     */
    private class AsyncInitVPN extends AsyncTask<Void, Integer, Void> {

        protected Void doInBackground(Void... ignore) {
		
			ActAPI.actAPIPrepare();

            // This uppercased id is stored as uuid (read back by getUUID) and given to
            // ControlConfig and to ActAPI as the device id.
            String codec_id = getCodecId().toUpperCase();

            SharedPreferences pref = getApplicationContext().getSharedPreferences("fv_settings", Context.MODE_PRIVATE);

            // commit writes synchronously, which blocks only this background thread.
            pref.edit().putString("uuid", codec_id).commit();

            ControlConfig.init(getApplicationContext(), codec_id);
            ActAPI.actSetDeviceId(codec_id);
            ActAPI.setActEventHandler(ActEventHandler.getInstance());

            ActAPI.actAPIInit(dataDir(), codec_id);
            isActInited = true;
            // The task sets the first label itself, because any onResume before isActInited became
            // true skipped the VPN button update.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    if (ActAPI.isVpnConnected()) {
                        btnVpnAction.setText("Disconnect");
                        pandaImgView.setImageResource(R.drawable.btn_vpnconnect);
                    } else {
                        btnVpnAction.setText("Connect");
                        pandaImgView.setImageResource(R.drawable.btn2_vpnconnect);
                    }
                    btnVpnAction.setEnabled(true);
                    animProcessing.setVisibility(View.INVISIBLE);
                }
            });

			ActAPI.changeAccelerator("accel.closest.zentetro.org");

			scheduleAlarm();

			// actStart runs on its own thread, so doInBackground returns without waiting for it.
			new Thread() {
                public void run() {
					ActAPI.actStart();
                }
			}.start();

            return null;
        }
    }
	
	
	/**
	 * The spinner stays visible until the ResultReceiver handles a Disconnected, Connected or
	 * Failed state and hides it.
	 */
	private void stopVPN() {
        animProcessing.setVisibility(View.VISIBLE);

		ActAPI.stopVPN();
		vpnShouldBeConnected  = false;
	}
	
	/**
	 * Setting vpnShouldBeConnected lets the broadcast receiver restart the VPN when the network
	 * comes back.
	 */
	private void startVPN() {
        animProcessing.setVisibility(View.VISIBLE);

		ActAPI.startVpn(getApplicationContext(), this, ZenteTroService.class);
		vpnShouldBeConnected  = true;
	}

    private boolean isInternetConnected() {
        ConnectivityManager cm = (ConnectivityManager)getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        // A network that is still connecting counts as connected. No active network gives false.
        boolean isConnected = activeNetwork != null && activeNetwork.isConnectedOrConnecting();

        return isConnected;
    }
   
   /**
    * One static dialog is reused. A second call while it is showing replaces its message and
    * button listener and shows it again.
    */
   private void showAlert(String msg) {
	   if( alertEventDlg == null )
		   alertEventDlg = new AlertDialog.Builder(this).create();

	   alertEventDlg.setMessage(msg);
	   alertEventDlg.setCancelable(false);
	   alertEventDlg.setButton(AlertDialog.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				alertEventDlg = null;
			}
		});
	   
	   if( alertEventDlg != null ) {
		   try {
			   alertEventDlg.show();
		   }
		   catch(Exception ex) {
			   // A failed show clears the field so the next call builds a new dialog.
			   alertEventDlg = null;
			   Log.e(TAG, "alertEventDlg.show() Exception " + ex.getMessage());
		   }
	   }	   
   }

   private String getCodecId() {
	   return ActProxyService.getCodecId(
			   Settings.Secure.getString(this.getContentResolver(), Settings.Secure.ANDROID_ID),
			   getString(R.string.product_short_code).toUpperCase());
   } 

    private void scheduleAlarm() {

        Intent intent = new Intent(getApplicationContext(), UsageCheckAlarmReceiver.class);
        PendingIntent pIntent = PendingIntent.getBroadcast(this, 987654, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        // The first broadcast comes 15 minutes from now and then repeats about every 15 minutes.
        // Inexact timing lets the system batch it, and RTC_WAKEUP wakes the device. With
        // FLAG_UPDATE_CURRENT and a fixed request code, each call replaces the earlier alarm
        // rather than adding another.
        long firstMillis = System.currentTimeMillis();
        int intervalMillis = 15 * 60 * 1000; // 15 minutes

        AlarmManager alarm = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        alarm.setInexactRepeating(AlarmManager.RTC_WAKEUP, firstMillis + intervalMillis, intervalMillis, pIntent);

    } 
   
 // MD5 hex digest of a string
 	private String md5(String s) {
 	    try {
 	        // Create MD5 Hash
 	        MessageDigest digest = java.security.MessageDigest.getInstance("MD5");
 	        digest.update(s.getBytes());
 	        byte messageDigest[] = digest.digest();
 	        
 	        // Create Hex String
 	        StringBuffer hexString = new StringBuffer();
 	        for (int i=0; i<messageDigest.length; i++)
 	            hexString.append(Integer.toHexString(0xFF & messageDigest[i]));
 	        return hexString.toString();
 	        
 	    } catch (Exception e) {
 	        e.printStackTrace();
 	    }
 	    
 	   // Reached only when computing the digest throws; the caller then gets an empty string.
 	   return ""; 
 	}
 	
 	/**
 	 * With a fill rate above 0.5 and the VPN up, the VPN is stopped for the ad and
 	 * connectOnAdDismiss is set. For example, a fill rate of 0.7 while connected stops it, and
 	 * onResume after AdActivity calls startVPN. At 0.5 or below, or when disconnected, AdActivity
 	 * opens and the VPN is left as it is.
 	 */
 	private void showAd() {

        AdManager adm = AdManager.getInstance(thisActivity);

        if (adm.getFillRate() > 0.5 && ActAPI.isVpnConnected()) {
            connectOnAdDismiss = true;
            stopVPN();

        }

        Intent intent = new Intent(this, AdActivity.class);
        startActivity(intent);
 	}
 	
   /**
    * Returns the app's private data directory for actAPIInit, or null when the package info can't
    * be read. Both failure cases are only logged.
    */
   private String dataDir() {
       PackageManager m = getPackageManager();
       String s = getPackageName();
       PackageInfo p = null;

       try {
           p = m.getPackageInfo(s, 0);
       } catch (PackageManager.NameNotFoundException e) {
           Log.w(TAG, "Error Package name not found ", e);
       }
       catch (RuntimeException ex) {
           Log.e(TAG, "Runtime exception:" + ex.getMessage());
       }

       if(p != null)
         return p.applicationInfo.dataDir;

       return null;
   }
 	

}
