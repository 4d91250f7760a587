/*
 * Gives an app a static Java front end to a native client. Loading the class loads two native
 * libraries, and after that nearly every method here is a native call. Only the init, proxy and
 * VPN helpers run Java logic. actAPIInit sets the local proxy port before the native init, and
 * init records the data path. startVpn drives the Android VPN permission flow through
 * ActVpnService and hands the result back to the caller's activity through onActivityResult. The
 * handler setters pass alert, stats and event callback objects to the native side, and no Java
 * code here enforces an order of calls.
 */
package com.weltadex.dash.actclient;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.util.Log;
import android.webkit.WebView;
import android.widget.Toast;

import java.lang.reflect.Method;

/*
 * Interface class for interacting with ACT Mobile Client components.
 */
public class ActAPI
{
    /**
     * Runs once, when the class is first initialized. If either library cannot be loaded, an
     * UnsatisfiedLinkError escapes and the class fails to initialize, so none of the native
     * methods below can be called.
     */
    static
    {
        System.loadLibrary("native");
        System.loadLibrary("actclient");
    }

    private static final String TAG = "ActAPI";

    /**
     * The start modes are bit flags tested with & in actAPIInit, so ACT_API_MODE_ALL is 1 | 2 = 3
     * and switches on both bits.
     */
    public static final int ACT_API_MODE_PROXY = 1;
    public static final int ACT_API_MODE_VPN = 2;
    public static final int ACT_API_MODE_ALL = (ACT_API_MODE_PROXY | ACT_API_MODE_VPN);

    /**
     * The reachability codes are plain values from 0 to 5, not bit flags like the start modes
     * above.
     */
    public static final int NOT_REACHABLE = 0;
    public static final int WIFI_REACHABLE = 1;
    public static final int WWAN_REACHABLE = 2;
    public static final int ETH_REACHABLE = 3;
    public static final int OTHER_REACHABLE = 4;
    public static final int CONNECTIVITY_CHANGE = 5;

    /**
     * startVpn uses this as the request code for the VPN permission activity, so the caller's
     * onActivityResult receives 101 as its requestCode.
     */
    public static final int ACT_VPN_PREPARED = 101;

    /**
     * Holds the path last passed to init; it stays null until init is called.
     */
    private static String s_AppDataPath = null;

    public static native boolean actIsInited();

    public static native void actPrepare(int start_mode);

    public static native void actStart();

    public static native void actStop();

    public static native void actStartAddr(String ip);

    public static native void actAPIPrepare();

    public static native void actSetUserName(String userName);

    public static native void setUserName(String username);

    public static native void actSetDeviceId(String deviceId);

    public static native void actSetCachePolicy(int policy);

    public static native void actSetVideoReducePolicy(int percent);

    public static native void actSetAccelerator(int port, String addr);

    public static native void actSetControlPlane(String addr);

    public static native void actSetAdBlock(boolean enable);

    public static native void actSetSecureCloud(int secureCloud);

    public static native void actSetSslAcceleration(int val);

    public static native void actSetProxyPort(int port);

    public static native void actSetDisableACAO(boolean enable);

    public static native void actSetAVScanPolicy(int percent);

    public static native String actCreateDeviceId(String product_code);

    public static native void actDomainPolicyListInit(String domain_policies_path);

    public static native String actGetRegisterUrl();

    public static native void updateConfig();

    public static native void getLicense(ActLicense al);

    public static native void setLicense(ActLicense al);

    public static native boolean isRegistered();

    public static native void setRegistered();

    /**
     * This is protected, so callers outside the package and its subclasses reach it only through
     * actAPIInit, which applies the proxy port first.
     */
    protected static native void actAPIInitNative(String app_id, String vpn_code);

    /**
     * Defaults to proxy mode, so this overload always sets the proxy port to 20000 before the
     * native init.
     */
    public static void actAPIInit(String app_id, String vpn_code)
    {
        Log.e(TAG, "actAPIInit, data path:" + app_id);
        actAPIInit(app_id, vpn_code, ACT_API_MODE_PROXY);
    }

    public static void actAPIInit(String app_id, String vpn_code, int start_mode)
    {
        Log.e(TAG, "actAPIInit, data path:" + app_id + ", start mode:" + start_mode);

        // For start_mode 3, 3 & 1 = 1 and the port is set. For start_mode 2, 2 & 1 = 0 and the
        // proxy settings are left unchanged.
        if ((start_mode & ACT_API_MODE_PROXY) != 0)
        {
            ActProxySettings.setProxyPort(20000);
        }

        // The native init runs in every mode, and only after any port change.
        actAPIInitNative(app_id, vpn_code);
    }

    protected static native void initializeActClient(String appDataPath);

    public static void init(String appDataPath)
    {
        Log.e(TAG, "init, data path:" + appDataPath);
        // The path is stored before the native call, so it is recorded even if that call throws.
        s_AppDataPath = appDataPath;

        ActAPI.initializeActClient(appDataPath);
    }

    // Sets the proxy of the given WebView to the local instance of ACT Client
    public static boolean setProxy(WebView wv)
    {
        // Passes through the result of ActProxySettings.setProxy unchanged.
        return ActProxySettings.setProxy(wv);
    }

    /**
     * Start the MVPN from the current context using the provided service class.
     * Methods 'onActivityResult' must be implemented in your activity as callback method. Refer Documentation.
     * 
     * @param context Android context from which MVPN service will be started
     * @param activity Optional: if the MVPN is not prepared yet, the Android VPN
     *                 permission Activity is started from the specified activity.
     * @param vpnServiceClass Service class from your application for the actual MVPN service
     * @return false if the VPN permission dialog is needed but no activity was given or
     *         the activity has no 'onActivityResult' method; true otherwise.
     */
    public static boolean startVpn(Context context, Activity activity, Class<?> vpnServiceClass)
    {
        Log.i(TAG, "startVPN");

        // Below Ice Cream Sandwich no VPN is attempted: the user gets a toast and the method still
        // returns true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
        {
            // ActVpnService.startVPN returns the VpnService.prepare intent while VPN permission is
            // still missing. Otherwise it starts the service itself and returns null, which skips
            // straight to returning true.
            Intent intent = ActVpnService.startVPN(context, vpnServiceClass);
            if (intent != null)
            {
                // The permission intent can only be launched from an activity, so without one the
                // VPN cannot be started.
                if (activity == null)
                {
                    Log.e(TAG, "No activity to show VPN permission dialog, cannot start VPN");
                    return false;
                }

                // The result of the VPN permission dialog is delivered to onActivityResult,
                // so the activity has to declare it.
                boolean needOnActivityResult = false;

                // getDeclaredMethods only sees the methods that one class declares, so the
                // activity's class and its base classes below Activity are each searched.
                for (Class<?> c = activity.getClass(); c != Activity.class && !needOnActivityResult; c = c.getSuperclass())
                {
                    Method[] methods = c.getDeclaredMethods();
                    for (Method m : methods)
                    {
                        // Methods are matched by name only, with any parameters. The loop stops
                        // before Activity, whose own onActivityResult is never examined, so only
                        // an override in the app's classes counts.
                        if (m.getName().equals("onActivityResult"))
                        {
                            needOnActivityResult = true;
                            break;
                        }
                    }
                }

                if (!needOnActivityResult)
                {
                    Log.e(TAG, "Could not find onActivityResult method in activity. Notifying user to implement it.");

                    // The dialog is built on the UI thread because startVpn itself may run on
                    // another thread. It cannot be cancelled, so the user has to tap OK, and OK
                    // only dismisses it.
                    activity.runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            AlertDialog alertDlg = (new AlertDialog.Builder(activity)).create();
                            alertDlg
                                    .setMessage("Failed to start VPN. You need to implement 'onActivityResult' in your activity class to handle VPN prepare callback. Refer Documentation.");
                            alertDlg.setCancelable(false);
                            alertDlg.setButton(DialogInterface.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener()
                            {
                                @Override
                                public void onClick(DialogInterface dialog, int id)
                                {
                                }
                            });
                            alertDlg.show();
                        }
                    });

                    // false tells the caller that the VPN was not started and that no permission
                    // request is pending.
                    return false;
                }
                else
                {
                    Log.e(TAG, "Found onActivityResult method in activity, starting the activity");

                    // Start the activity
                    activity.startActivityForResult(intent, ACT_VPN_PREPARED);
                }
            }
        }
        else
        {
            Toast.makeText(context, "Sorry, VPN Service is not available on this Android version",
                    Toast.LENGTH_LONG).show();
        }

        // true also covers the case where permission was already granted and the service was
        // started directly.
        return true;
    }

    /**
     * Stop the MVPN service
     */
    public static void stopVPN()
    {
        // ActVpnService.stopVPN sets its state to Disconnected, notifies any result receiver,
        // closes the tun interface and then calls the native vpnDisconnect.
        ActVpnService.stopVPN();
    }

    public static native long bytesRemaining();

    public static native String[] getAccelerators();

    public static native String[] getAcceleratorLabels();

    public static native void changeAccelerator(String accelerator);

    public static native void changeRegion(String region_code, String preferred);

    public static native void setNewReleaseAlertHandler(IActNewReleaseAlertHandler nra);

    public static native void setGenericAlertHandler(IActGenericAlertHandler ga);

    public static native void setStatsUpdateHandler(IActStatsUpdateHandler su);

    public static native void setActEventHandler(IActEventHandler aeh);

    /**
     * Unlike the rest of the API, these two are instance methods, so they need an ActAPI object to
     * call them.
     */
    protected native void loggerIncrease();

    protected native void loggerDecrease();

    protected static native void startProxy();

    protected static native void stopProxy();

    public static native void setAcceleration(boolean enable);

    public static native void setCompress(boolean enable);

    public static native void setEncrypt(boolean enable);

    public static native void setSSLAcceleration(int level);

    public static native void setActConfig(ActConfig ac);

    public static native void getActConfig(ActConfig ac);

    public static native void checkLicense();

    public static native String proxyURLCacheGet(String url, int length);

    public static native void proxyURLCachePut(String url, String urldata);

    public static native void cachePolicy(int policy);

    public static native void cacheHiatus(int pct);

    public static native void clearCache();

    public static native void clearCodec();

    public static native void clearPending();

    public static native long aveMST();

    public static native int daysRemaining();

    public static native void reachabilityChanged(int state, String domain);

    public static native boolean isVpnConnected();
}
