/*
 * Matches the VPN to the network on each connectivity-change broadcast. With no active network, or
 * one that isn't connected, it stops a running VPN. With a connected network, it starts the VPN
 * only when ZenteTroActivity.shouldVpnBeConnected is true and the VPN is down, passing the
 * activity's last instance. Any exception while reading the network state is logged and the
 * broadcast is otherwise ignored.
 */
package net.zentetro;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import com.weltadex.dash.actclient.ActAPI;

public class ZenteTroBroadcastReceiver extends BroadcastReceiver {
	
	private static final String TAG = "ZenteTroBroadcastReceiver";

	@Override
	public void onReceive(Context context, Intent intent) {
		
		if( intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION) ) {
			Log.i(TAG, "Connectivity changed");
			
			try {
				ConnectivityManager cm = 
						(ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
				NetworkInfo info = cm.getActiveNetworkInfo();
				if ( info != null ) {
					Log.e(TAG, "Active Network info:" + info);
					if( !info.isConnected() ) {
						if( ActAPI.isVpnConnected() )
							ActAPI.stopVPN();
					}
					else {
						if( ZenteTroActivity.shouldVpnBeConnected() && 
								!ActAPI.isVpnConnected() )
							ActAPI.startVpn(context.getApplicationContext(), 
									ZenteTroActivity.getActiveInstance(), ZenteTroService.class);
					}
				}
				else {
					Log.e(TAG, "No active network connectivity exist.");
					if( ActAPI.isVpnConnected() )
						ActAPI.stopVPN();
				}
			}
			catch(Exception ex) {
				Log.e(TAG, "Exception while trying to find network state:" + ex.getMessage());
			}
		}
	}

}
