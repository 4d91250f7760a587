package net.zentetro;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.util.Log;

import com.weltadex.dash.actclient.ActProxyService;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

public class UsageCheckService extends IntentService {
	private static final String TAG = "UsageCheckService";

	public UsageCheckService() {
		super("UsageCheckService");
	}

	/**
	 * IntentService calls this on its worker thread, so the blocking network call in downloadUrl
	 * stays off the main thread.
	 */
	@Override
	protected void onHandleIntent(Intent workIntent) {
		Log.i(TAG, "Service running");

		String uuid = getApplicationContext().getSharedPreferences("fv_settings", 0).getString("uuid", null);
		if (uuid == null) {
			Log.d(TAG, "Failed to find UUID");

			// derive the uuid from the device id and the product code
            String androidDevId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
            String productCode = getString(R.string.product_short_code).toUpperCase();
            // The derived uuid is not written back to fv_settings, so it is computed again on
            // every run until a stored one exists.
            uuid = ActProxyService.getCodecId(androidDevId, productCode);
        }

		String usageURL = System.getProperty("zentetro.usage.url", "https://api.example/api/users/zentetro_should_disconnect?uuid=")+uuid;
		try {
			// Call the usage check web service:
			String usageInfoJson = downloadUrl(usageURL);
			// When the download fails, downloadUrl returns an empty string, so this constructor
			// throws JSONException and the failure is handled by the catch below.
			JSONObject jsonResponse = new JSONObject(usageInfoJson);
			Log.d(TAG, "Usage response " + jsonResponse);
			if (jsonResponse != null) {
				String status = jsonResponse.optString("status", null);
				if (status == null) {
					Log.e(TAG, "Received invalid usage response:" + jsonResponse);
				} else {
					if (status.equalsIgnoreCase("ok")) {
						// -1 means the field is absent. 0 warns, 1 disconnects, and any other
						// value posts nothing.
						int iDisconnect = jsonResponse.optInt("disconnect", -1);
						if (iDisconnect == -1) {
							Log.d(TAG, "Usage under control.");
						}
						else {
							String msg = jsonResponse.optString("msg", null);

							// if we need to warn the user
							if (iDisconnect == 0) {
								// use a default warning message
								if (msg == null) {
									msg = getString(R.string.fallback_power_user_msg);
								}

								showNotification("ZenteTro", msg);
							}
							// if we need to disconnect the user:
							else if (iDisconnect == 1) {
								// use a default disconnect message
								if (msg == null) {
									msg = getString(R.string.fallback_disconnect_msg);
								}

								// Only a notification is posted here. Both branches share one
								// notification ID, so this replaces an earlier warning.
								showNotification("ZenteTro", msg);
							}
						}
					} else {
						Log.e(TAG, "Failed to retrieve usage information. Reason:" + jsonResponse.optString("reason"));
					}
				}
			}
		} catch (Exception e) {
			Log.e(TAG, "Exception while retrieving usage information:" + e.getMessage());
		}
	}
	/**
	 * Send a notification to the system tray
	 * @param aText notification title
	 * @param aBody notification body text
	 */
	private void showNotification(String aText, String aBody) {


		Intent notifyIntent = new Intent(getApplicationContext(), ZenteTroActivity.class);
		PendingIntent contentIntent = PendingIntent.getActivity(getApplicationContext(), 0, notifyIntent, 0);

		Notification.Builder mBuilder =
				new Notification.Builder(getApplicationContext())
						.setSmallIcon(R.drawable.fv_notification_icon)
						.setContentTitle(aText)
						.setStyle(new Notification.BigTextStyle()
								.bigText(aBody))
						.setContentText(aBody)
						.setContentIntent(contentIntent)
                        .setDefaults(Notification.DEFAULT_SOUND)
						.setAutoCancel(true);

		NotificationManager mNotificationManager =
				(NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
		// a fixed ID, so a new notification replaces the previous one
		mNotificationManager.notify(123456, mBuilder.build());
	}
    
    // Given a URL, establishes an HttpUrlConnection and retrieves
    // the web page content as a InputStream, which it returns as
    // a string.

    // Reading an InputStream won't download any data until you make a read => the network code should not be in the main thread (UI thread)
    
    private String downloadUrl(String strUrl) throws IOException {
        // Every failure before the finally block returns "" rather than null or an exception.
        String data = "";
        InputStream iStream = null;
        HttpURLConnection urlConnection = null;
        try {
            URL url = new URL(strUrl);

            // Creating an http connection to communicate with url
            urlConnection = (HttpURLConnection) url.openConnection();

            // Connecting to url
            urlConnection.connect();

            // Reading data from url
            iStream = urlConnection.getInputStream();

            // Creating a bufferedreader to read the data
            BufferedReader br = new BufferedReader(new InputStreamReader(iStream));

            StringBuffer sb = new StringBuffer();

            String line = "";
            // readLine drops line breaks. Raw newlines cannot occur inside JSON strings, so valid
            // JSON stays valid.
            while((line = br.readLine()) != null) {
                sb.append(line);
            }

            data = sb.toString();

            br.close();

        } catch (Exception e) {
            Log.d(TAG, "Exception while fetching data:" + e.toString());
        } finally {
            if (iStream != null) {
                // A failing close() propagates, which is why the method declares IOException.
                iStream.close();
            }
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }

        return data;
    }
}
