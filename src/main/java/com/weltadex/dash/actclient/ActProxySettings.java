package com.weltadex.dash.actclient;

import android.util.Log;
import android.webkit.WebView;

/**
 * Port of the local ACT proxy, and pointing the app's HTTP traffic at it.
 */
public class ActProxySettings
{
    private static final String TAG = "ActProxySettings";

    /**
     * Shared by every caller in the process; it stays 0 until setProxyPort is called.
     */
    private static int s_ProxyPort = 0;

    public static void setProxyPort(int port)
    {
        s_ProxyPort = port;
    }

    /**
     * Sets the app's HTTP and HTTPS proxy, which WebViews use, to the local client's port.
     */
    public static boolean setProxy(WebView wv)
    {
        Log.i(TAG, "setProxy, port:" + s_ProxyPort);

        String port = Integer.toString(s_ProxyPort);
        // These system properties are process-wide, so they also apply to connections opened later
        // that pick up the default proxy settings.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", port);
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", port);
        return true;
    }
}
