/*
 * Base for the app's Robolectric tests. setUpApp resets by reflection the static fields of
 * ZenteTroActivity, AdManager, ControlConfig, ActVpnService and the ad vendor stubs, grants the
 * install permissions and fixes ANDROID_ID. It then starts a StandInServer whose URLs go into
 * system properties, and stopServer shuts it after each test. Subclasses move the app forward with
 * startApp, connect and runServices, and check results with prefs, logged, idleFor and waitFor.
 */
package net.zentetro;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.provider.Settings;
import android.widget.Button;

import com.facebook.ads.AdError;
import com.mopub.mobileads.MoPubInterstitial;
import com.weltadex.dash.actclient.ActAPI;
import com.weltadex.dash.actclient.ActVpnService;

import net.zentetro.stubs.StandInServer;

import java.io.File;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowVpnService;
import org.robolectric.util.ReflectionHelpers;

/**
 * Starts the app as the launcher does, against the stand-in servers, and clears the static state
 * that the app, its stand-ins and the native client keep from one test to the next.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {
    static final String ANDROID_ID = "0123456789abcdef";

    protected Application app;
    protected StandInServer server;
    protected File usageFile;
    protected ActivityController<ZenteTroActivity> controller;
    protected ZenteTroActivity activity;

    @Before
    public void setUpApp() throws Exception {
        // These static flags go back to false so that one test's VPN or client state does not
        // reach the next. The names must match the fields exactly, or ReflectionHelpers throws.
        for (String flag : new String[] {"connectOnAdDismiss", "isVpnFailed", "vpnShouldBeConnected", "isActInited"}) {
            ReflectionHelpers.setStaticField(ZenteTroActivity.class, flag, false);
        }
        ReflectionHelpers.setStaticField(ZenteTroActivity.class, "alertEventDlg", null);
        ReflectionHelpers.setStaticField(ZenteTroActivity.class, "toggleState", 0);
        ReflectionHelpers.setStaticField(AdManager.class, "staticInstanceAdManager", null);
        // Vendor order before any config is fetched: mopub primary, admob fallback.
        ReflectionHelpers.setStaticField(AdManager.class, "primaryAdVendor", "mopub");
        ReflectionHelpers.setStaticField(AdManager.class, "fallbackAdVendor", "admob");
        ReflectionHelpers.setStaticField(ControlConfig.class, "sharedPref", null);
        ReflectionHelpers.setStaticField(ControlConfig.class, "config", null);
        // VPN service state back to Disconnected, with no tunnel interface.
        ReflectionHelpers.setStaticField(ActVpnService.class, "state", ActVpnService.Disconnected);
        ReflectionHelpers.setStaticField(ActVpnService.class, "mInterface", null);
        ActAPI.actStop();
        // By default FB fails with no fill and AdMob and MoPub do not fill, so no vendor is ready
        // unless a test says otherwise.
        com.facebook.ads.InterstitialAd.loadError = AdError.NO_FILL;
        com.google.android.gms.ads.InterstitialAd.fill = false;
        MoPubInterstitial.fill = false;

        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE);
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, ANDROID_ID);

        // A fresh, empty usage file per test, which ServerJobsTest fills before the usage service
        // asks.
        usageFile = File.createTempFile("usage", ".json");
        usageFile.deleteOnExit();
        // Config comes from the shared stubs file; usage comes from this test's own file.
        server = new StandInServer(0, new File("stubs/server/config.json"), usageFile);
        System.setProperty("zentetro.config.url", server.configUrl());
        System.setProperty("zentetro.usage.url", server.usageUrl());
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Launches the main screen and waits for the client's background set-up to end. */
    protected ZenteTroActivity startApp() {
        // setup() resumes the activity. The two waits, for a scheduled alarm and for the client's
        // started log line, mark the end of background start-up; each fails after 10 s.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        controller = Robolectric.buildActivity(ZenteTroActivity.class, launch).setup();
        activity = controller.get();
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        waitFor(() -> shadowOf(alarms).peekNextScheduledAlarm() != null);
        waitFor(() -> logged("actclient", "started"));
        return activity;
    }

    /** Taps Connect with the VPN permission given, runs the service and waits for the tunnel. */
    protected Service connect() {
        // A null prepare result means VPN consent is already given, so the tap needs no dialog.
        ShadowVpnService.setPrepareResult(null);
        vpnButton().performClick();
        // Runs the service the tap started; the button reading Disconnect marks the tunnel as up.
        Service service = runServices();
        waitFor(() -> vpnButton().getText().equals("Disconnect"));
        return service;
    }

    protected Button vpnButton() {
        return activity.findViewById(R.id.vpn_action);
    }

    /** Runs each service that the app asked for, as the system would; returns the last one. */
    protected Service runServices() {
        // Drains the queue of started services in order; the result is null when none were
        // started.
        Service last = null;
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            last = start(intent);
        }
        return last;
    }

    @SuppressWarnings("unchecked")
    private static <T extends Service> T start(Intent intent) {
        try {
            Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
            ServiceController<T> service = Robolectric.buildService(type, intent);
            return service.create().startCommand(0, 1).get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    protected SharedPreferences prefs(String name) {
        return app.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    protected static boolean logged(String tag, String text) {
        // Matches by substring against every line logged under the tag since the log was last
        // cleared.
        return ShadowLog.getLogsForTag(tag).stream().anyMatch(log -> log.msg.contains(text));
    }

    protected static void idleFor(long seconds) {
        // Advances the main looper's clock by whole seconds, running every message and delayed
        // post due in that span.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    /** Runs the main looper until the condition holds, as the app's threads answer. */
    protected static void waitFor(BooleanSupplier condition) {
        // Polls every 10 ms for at most 10 s of wall time. Each pass idles the looper, so messages
        // posted by background threads get handled, and the test fails once the deadline passes.
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        fail("condition not reached in 10 s");
    }
}
