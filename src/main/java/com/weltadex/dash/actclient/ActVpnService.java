package com.weltadex.dash.actclient;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.VpnService;
import android.os.Build;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.os.ResultReceiver;
import android.util.Log;

/**
 * Implements android service base class for MVPN implementation.
 * Abstract class 'ActVpnService' must be extended in your application's service class.
 *
 */

@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
public abstract class ActVpnService extends VpnService {

    private final static String TAG = "ActVpnService";

    /**
     * The state is also sent as the resultCode to vpnStateReceiver. Failed is the only negative
     * value.
     */
    public static final int Disconnected = 0;
    public static final int Connecting = 1;
    public static final int Retrying = 2;
    public static final int Connected = 3;
    public static final int Failed = -1;
    /**
     * Static, so it is shared by every instance and by the static callbacks.
     */
    private static int state = Disconnected;

    // Default hostname of the accelerator
    private static final String DEFAULT_ACCEL_NAME = "data.closest.accel.example";

    /**
     * Non-null only while a tun interface is established. isRunning depends on this.
     */
    private static ParcelFileDescriptor mInterface = null;
    private static PendingIntent mConfigureIntent;

    /**
     * Set from the "receiver" extra or from setVpnServiceResultReceiver, and cleared in onDestroy.
     */
    private static ResultReceiver vpnStateReceiver = null;

    /**
     * Derives application context to be using by calling the application activity or service.
     * @return application Context
     */
    public abstract Context getAppContext();

    /**
     * Derives 'Class' object of the sub class implementation of this vpn service.
     * @return Class object
     */
    public abstract Class<?> getVpnServiceClass();

    /**
     * Tells whether the VPN should be connected
     * @return true if the VPN should be connected
     */
    public abstract boolean shouldBeConnected();

    /**
     * Registers the tun interface callbacks with the native library
     */
    public native void setTunInterfaceCallbacks();
    /**
     * Registers the socket protect callback with the native library
     */
    public native void setSockProtectCallback();

    public static native void setVpnPlane(String vpnPlane, int port);

    public static native void vpnConnect();

    public static native void vpnDisconnect();

    @Override
    public void onCreate() {
        Log.e(TAG, "onCreate");
    }

    /**
     * Executes onStartCommand from ActVpnService sub class,
     * it will connect and setup VPN capabilities if needed.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.i(TAG, "onStartCommand");

        Bundle extrasBundle = null;

        if (intent != null)
            extrasBundle = intent.getExtras();

        // Only replaced when the extra is present. Otherwise the earlier receiver stays in use.
        if (intent != null && intent.getParcelableExtra("receiver") != null)
            vpnStateReceiver = intent.getParcelableExtra("receiver");

        // Connectivity intents only start or stop the VPN by state. They return before callbacks
        // are registered or a new connect is attempted.
        if (intent != null && extrasBundle != null && extrasBundle.containsKey("connectivity")) {
            Log.i(TAG,
                    "onStartCommand extrasBundle connectivity " + extrasBundle.getBoolean("connectivity"));
            if (this.shouldBeConnected() && extrasBundle.getBoolean("connectivity") == true) {
                if (getState() != Connected) {
                    startVPN(getAppContext(), getVpnServiceClass());
                }
                return START_STICKY;
            }
            else {
                if (getState() != Disconnected) {
                    stopVPN();
                }
                return START_NOT_STICKY;
            }
        }

        // Callbacks must be registered before connecting, because the native side calls back into
        // this service. An Error here usually means the native library is not loaded.
        try {
            setSockProtectCallback();
            setTunInterfaceCallbacks();
        } catch (Error e) {
            Log.e(TAG,
                    "*************************************************Couldn;t start vpn service maybe actclient library not loaded???????????????"
                            + e.getMessage());
            return START_STICKY_COMPATIBILITY;
        }

        // doConnect always returns true, so this depends only on shouldBeConnected. The state
        // stays Connecting until prepare_and_start_vpn_callback sets Connected or Failed.
        if (this.shouldBeConnected() && doConnect()) {
            state = Connecting;
            if (vpnStateReceiver != null) {

                try {
                    Class.forName("android.os.ResultReceiver");
                } catch (ClassNotFoundException e) {
                    e.printStackTrace();
                }

                Bundle b = new Bundle();
                b.putString("state", "VPN Service Starting");
                vpnStateReceiver.send(state, b);
            }
            Log.e(TAG, "Connect In Process");
        }
        else {
            // Sets Disconnected, notifies the receiver and closes any open interface.
            stop_vpn_callback();
        }

        return START_STICKY;
    }

    public static boolean isRunning() {
        return (mInterface != null);
    }

    /**
     * Sets the result receiver object that can be sent intents
     * from the caller of this function
     */
    public static void setVpnServiceResultReceiver(ResultReceiver rr) {
        vpnStateReceiver = rr;
    }

    /**
     * Returns the current vpn service state
     */
    public static int getState() {
        return state;
    }

    /**
     * Starts the MVPN service for the provided service class. This
     * method will return a non-null value if MVPN is not prepared
     * and a permission dialog will need to be shown to the user.
     */
    @SuppressLint("NewApi") public static Intent startVPN(Context context, Class<?> vpnServiceClass) {
        // Returns null both when the service was started and when nothing could be done (API below
        // 14 or a null context). Callers cannot tell these apart.
        Log.i(TAG, "startVPN");

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH || context == null)
            return null;

        Intent intent = prepare(context);
        if (intent != null) {
            return intent;
        }

        Intent svc = new Intent(context, vpnServiceClass).setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        context.startService(svc);
        return null;
    }

    /**
     * Stops the MVPN service
     */
    public static void stopVPN() {
        // The state is set before the receiver is notified, so it receives Disconnected. A failure
        // to close is only logged, and mInterface is cleared either way before the native
        // disconnect.
        Log.i(TAG, "stopVPN resultReceiver " + vpnStateReceiver);

        state = Disconnected;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {

            if (vpnStateReceiver != null) {
                Bundle b = new Bundle();
                b.putString("state", "VPN Service Stopping");
                vpnStateReceiver.send(state, b);
            }

            try {
                if (mInterface != null) {
                    mInterface.close();
                }
            } catch (Exception e) {
                Log.e(TAG, "mInterface already closed " + e.getMessage());
            }

            mInterface = null;

           vpnDisconnect();
        }
    }

    @SuppressLint("NewApi") @Override
    public void onRevoke() {
        // Called when the user or system revokes the VPN permission.
        Log.e(TAG, "onRevoke");

        stopVPN();

        // note: this method only available >= Build.VERSION_CODES.ICE_CREAM_SANDWICH
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
            super.onRevoke();
    }

    /**
     * Null means no permission dialog is needed. It is also returned below API 14 and when
     * VpnService.prepare throws.
     */
    @SuppressLint("NewApi") public static Intent prepare(Context ctx) {

        Log.d(TAG, "prepare, context:" + ctx);

        Intent intent = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {

            try {
                intent = VpnService.prepare(ctx);
            } catch (Exception ex) {
                Log.e(TAG, "Exception while preparing VPN service:" + ex.getMessage());
            }
        }
        return intent;
    }

    @SuppressLint("NewApi") @Override
    public void onDestroy() {
        Log.e(TAG, "onDestroy");

        // Runs before vpnStateReceiver is cleared, so the receiver still gets the Stopped state.
        stop_vpn_callback();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            super.onRevoke();
            super.onDestroy();
        }

        mInterface = null;
        vpnStateReceiver = null;
    }

    /**
     * Connects to the accelerator and sets up the VPN.
     * 
     */
    private boolean doConnect() {
        // The result arrives later through prepare_and_start_vpn_callback.
        Log.i(TAG, "doConnect ");

        Log.i(TAG, "calling vpnConnect ");
        ActVpnService.vpnConnect();

        return true;
    }

    private static int convertMaskToPrefixLength(String mask) {
        String[] instring = mask.split("\\.");
        int prefix = 0;
        
        for (int i = 0; i < instring.length; i++) {
            int b = (Integer.parseInt(instring[i]) << ((3 - i) * 8));
            prefix |= b;
        }

        return 32 - Integer.numberOfTrailingZeros(prefix);
    }

    /**
     * Return the accelerator name used as the VPN session name.
     * May be overridden in the service class.
     */
    public String getAcceleratorName() {
        return "data.service.vpn.example";
    }

    /**
     * Prepares VPN and starts the MVPN service. This method is called 
     * internally from the native library.
     */
    @SuppressLint("NewApi") 
    public int prepare_and_start_vpn_callback(String if_name, String addr,
            int vpn_mask_cidr_bits, String route, int route_mask_cidr_bits,
            String dns, int mtu) {
        // Returns the tun file descriptor on success, or 0 on failure or below API 12.
        int ret = 0;

        Log.i(TAG, "prepare_and_start_vpn_callback: if_name=" + if_name
                + ", addr=" + addr + ", vpn_mask_cidr_bits "
                + vpn_mask_cidr_bits + " route " + route
                + " route_mask_cidr_bits " + route_mask_cidr_bits + " dns "
                + dns + " mtu " + mtu);

        // A null route becomes 0.0.0.0. With route_mask_cidr_bits 0, all IPv4 traffic goes through
        // the VPN.
        if (route == null)
            route = "0.0.0.0";
        
        // dns must not be null, because equals is called on it.
        if(dns.equals("0.0.0.0")) { 
            dns = "8.8.8.8";
        }

        if (vpn_mask_cidr_bits == 0)
            vpn_mask_cidr_bits = 32;
        
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                VpnService.Builder b = new VpnService.Builder();
                b.setMtu(mtu);
                b.addAddress(addr, vpn_mask_cidr_bits);
                b.addRoute(route, route_mask_cidr_bits);
                b.addDnsServer(dns);
                b.addDnsServer("8.8.8.8");

                // establish returns null when the app is not prepared for VPN, which leads to the
                // Failed branch below.
                mInterface = b.setSession(getAcceleratorName())
                        .setConfigureIntent(mConfigureIntent).establish();
            }
        } catch (Exception e) {

            Log.e(TAG, "mInterface Builder Failed " + e.getMessage());

        }

        if (mInterface == null) {
            Log.e(TAG,
                    "prepare_and_start_vpn_callback builder failed to create interface");

            state = Failed;
            if (vpnStateReceiver != null) {
                Bundle b = new Bundle();
                b.putString("state", "VPN Service Failed");
                vpnStateReceiver.send(state, b);
            }
            else {
                Log.e(TAG, "resultReceiver = null");
            }

        }
        else {
            Log.i(TAG, "New interface created: fd=" + mInterface.getFd());
            state = Connected;

            if (vpnStateReceiver != null) {
                Bundle b = new Bundle();
                b.putString("state", "VPN Service Started");
                vpnStateReceiver.send(state, b);
            }
            else {
                Log.e(TAG, "resultReceiver = null");
            }

            // ParcelFileDescriptor.getFd is only used from API 12.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1) {
                ret = mInterface.getFd();
            }
            else
                ret = 0;
        }

        return ret;
    }

    /**
     * Stops the MVPN service. This method is called internally from the native library. 
     */
    public static void stop_vpn_callback() {
        Log.e(TAG, "stop_vpn_callback ");
        try {


            state = Disconnected;
            if (vpnStateReceiver != null) {
                Bundle b = new Bundle();
                b.putString("state", "VPN Service Stopped");
                vpnStateReceiver.send(state, b);
            }

            try {
                if (mInterface != null) {
                    mInterface.close();
                }                
            } catch (Exception e) {
                Log.e(TAG, "mInterface already closed " + e.getMessage());
            }

            mInterface = null;

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Protects specified socket. This method is called 
     * internally from the native library.
     */
    public void sock_protect_callback(int sock) {
        Log.i(TAG, "sock_protect_callback sock " + sock);
        if (sock > 0) {
            if (protect(sock) == false) {
                Log.e(TAG, "socket protect failed " + sock);
            }
            else {
                Log.d(TAG, "socket protect success " + sock);
            }

        }
        else
            Log.d(TAG, "socket protect bad socket " + sock);
    }
}
