/*
 * Logs each alarm and starts UsageCheckService by an explicit intent, returning at once so the
 * broadcast's short time limit is not spent on the check.
 */
package net.zentetro;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * Fired by the repeating alarm that ZenteTroActivity.scheduleAlarm sets; hands the check over to
 * UsageCheckService, which does the network call off the main thread.
 */
public class UsageCheckAlarmReceiver extends BroadcastReceiver {
	private static final String TAG = "UsageCheckAlarmReceiver";

	@Override
	public void onReceive(Context context, Intent intent) {
		Log.i(TAG, "Usage check alarm");
		// Only that component receives the explicit intent. A later alarm while the service runs
		// delivers another start command to it.
		context.startService(new Intent(context, UsageCheckService.class));
	}
}
