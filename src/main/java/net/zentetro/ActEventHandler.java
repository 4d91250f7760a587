/*
 * Lazily created singleton that handles act events by logging each event code at info level.
 */
package net.zentetro;

import android.util.Log;

import com.weltadex.dash.actclient.IActEventHandler;

public class ActEventHandler implements IActEventHandler {
    private static final String TAG = "ActEventHandler";
    private static ActEventHandler instance = null;

    /**
     * Synchronized, so concurrent first calls still create just one instance.
     */
    public static synchronized ActEventHandler getInstance() {
        if (instance == null) {
            instance = new ActEventHandler();
        }
        return instance;
    }

    @Override
    public void actEvent(int event) {
        Log.i(TAG, "Received Act Event:" + event);
    }
}
