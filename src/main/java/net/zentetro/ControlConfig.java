/*
 * Holds one JSON object of app settings fetched from a remote address, with typed static getters
 * over it. init() must run first. It fetches the "config" member over HTTP and saves it as text in
 * SharedPreferences. If that leaves the config empty, it reads back the last saved copy instead.
 * Getters return null or 0 and log when init has not run or a key is missing.
 */
package net.zentetro;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.io.IOException;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class ControlConfig {
	private static final String PREFS_NAME = "control_config";
	private static final String TAG = "ControlConfig";
	private static final String GLOBAL_APP_CONFIG_KEY = "global_control_config";
	
	private static final String MSG_CONFIG_NOT_INITED = "ControlConfig is not inited. Call ControlConfig.init()";
	
	private static SharedPreferences sharedPref = null;
	private static String appUUID;
	/**
	 * null until init(); getters use that to tell they were called too early.
	 */
	private static JSONObject config = null;
	
	public static void init(Context context, String appUUID) {
		ControlConfig.appUUID = appUUID;
		
		if (sharedPref == null) {
			sharedPref = context.getSharedPreferences(PREFS_NAME, 0);
		}

		// Starts empty so a failed fetch leaves an empty object rather than null, which the check
		// below relies on.
		config = new JSONObject();
		
		refreshAppConfig(context);
		
		// Fall back to the last saved config when nothing could be fetched
		if (config.length() == 0) {
			try {
				config = loadAppConfig();
			} catch (JSONException e) {
				e.printStackTrace();
			}			
		}
	}
	
	/**
	 * Missing key, or a call before init, yields null, which AdManager.chooseAdNetwork treats as
	 * "keep the default".
	 */
	public static String getString(String key) {
		String value = null;
		
		if (config == null) {
			Log.e(TAG, MSG_CONFIG_NOT_INITED);
		} else {
			try {
				value = config.getString(key);
			} catch (JSONException e) {
				Log.e(TAG, "getString config key not set: " + key);
			}
		}
		
		return value;
	}
	
	public static int getInt(String key) {
		int value = 0;
		
		if (config == null) {
			Log.e(TAG, MSG_CONFIG_NOT_INITED);
		} else {
			try {
				value = config.getInt(key);
			} catch (JSONException e) {
				Log.e(TAG, "getInt config key not set: " + key);
			}
		}
		
		return value;
	}
	
	public static long getLong(String key) {
		long value = 0;
		
		if (config == null) {
			Log.e(TAG, MSG_CONFIG_NOT_INITED);
		} else {
			try {
				value = config.getLong(key);
			} catch (JSONException e) {
				Log.e(TAG, "getLong config key not set: " + key);
			}
		}
		
		return value;
	}
	
	public static double getDouble(String key) {
		double value = 0;
		
		if (config == null) {
			Log.e(TAG, MSG_CONFIG_NOT_INITED);
		} else {
			try {
				value = config.getDouble(key);
			} catch (JSONException e) {
				Log.e(TAG, "getDouble config key not set: " + key);
			}
		}
		
		return value;
	}
	
	public static JSONObject getJSONObject(String key) {
		JSONObject value = null;
		
		if (config == null) {
			Log.e(TAG, MSG_CONFIG_NOT_INITED);
		} else {
			try {
				value = config.getJSONObject(key);
			} catch (JSONException e) {
				Log.e(TAG, "getJSONObject config key not set: " + key);
			}
		}
		
		return value;
	}
	
	private static void refreshAppConfig(Context context) {
		try {
			// Saved only after a successful fetch and parse; on any exception config keeps its
			// earlier value and the saved copy is untouched.
			config = fetchAppConfig();
			saveAppConfig(config);
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	private static JSONObject fetchAppConfig() throws IOException, JSONException {
		JSONObject appConfig = new JSONObject();
		
		// Base address comes from the zentetro.config.url system property or the built-in default;
		// the app UUID is added as a query parameter.
		String url = System.getProperty("zentetro.config.url", "https://googledrive.com/host/EXAMPLE_FOLDER_ID") + "?uuid=" + appUUID;
		
		JSONObject json = getJSON(url);
		// Throws JSONException if the response has no "config" object, which refreshAppConfig
		// catches.
		appConfig = json.getJSONObject("config");
		
		return appConfig;
	}

	private static JSONObject loadAppConfig() throws JSONException {
		String strConfig = sharedPref.getString(GLOBAL_APP_CONFIG_KEY, "");
		return new JSONObject(strConfig);
	}

	private static void saveAppConfig(JSONObject appConfig) {
	    SharedPreferences.Editor editor = sharedPref.edit();
	    editor.putString(GLOBAL_APP_CONFIG_KEY, appConfig.toString());
	    editor.commit();
	}
	
	private static JSONObject getJSON(String uri) throws IOException, JSONException {
		OkHttpClient client = new OkHttpClient();
		
		Request request = new Request.Builder()
	        .url(uri)
	        .build();
		
		// execute() blocks the calling thread until the response arrives, so init() waits on the
		// network.
		Response response = client.newCall(request).execute();
		
		String resString = response.body().string();
		
		JSONObject resJSON = new JSONObject(resString);
		
		return resJSON;
	}
}
