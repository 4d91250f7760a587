/*
 * Supplies ActVpnService with this app's context and service class. It answers shouldBeConnected
 * from the flag that ZenteTroActivity sets in startVPN and clears in stopVPN, on failure and in
 * onDestroy.
 */
package net.zentetro;

import android.content.Context;
import android.util.Log;

import com.weltadex.dash.actclient.ActVpnService;

public class ZenteTroService extends ActVpnService {
	
	private static String TAG = "ZenteTroService";
	
	@Override
	public Context getAppContext(){
		return getApplicationContext();
	}

	@Override
	public Class<?> getVpnServiceClass() {
		return ZenteTroService.class;
	}

	@Override
	public boolean shouldBeConnected() {
		return ZenteTroActivity.shouldVpnBeConnected();
	}
	
   @Override
   public void onDestroy() {
      Log.i(TAG, "onDestroy");
      super.onDestroy();
   }
}
