/*
 * Checks the ad flow through AdManager: which vendor is chosen, when the fallback screen opens,
 * how FB errors hold back the next load, and when a resume shows an ad and stops and restores the
 * VPN. Tests set the vendor stubs' fill flags or load error before startApp. They then advance the
 * main looper by whole seconds and read AdManager's log lines and its zentetro_admanager
 * preferences. One test replaces the AdManager singleton itself for each case, since it bypasses
 * startApp.
 */
package net.zentetro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.facebook.ads.AdError;
import com.google.android.gms.ads.InterstitialAd;
import com.mopub.mobileads.MoPubInterstitial;
import com.weltadex.dash.actclient.ActAPI;

import net.zentetro.stubs.StandInServer;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

public class AdsTest extends AppTestCase {

    /**
     * Taps show_ad and builds the activity the tap started. It fails if that first started
     * activity is not AdActivity.
     */
    private ActivityController<AdActivity> openAdScreen() {
        activity.findViewById(R.id.show_ad).performClick();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(AdActivity.class.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(AdActivity.class, next).setup();
    }

    /**
     * Seconds, the unit of ts_last_ad_view and utcLastAdView that the tests compare against.
     */
    private static long nowSec() {
        return System.currentTimeMillis() / 1000;
    }

    @Test
    public void showAdWithNoNetworkFillingOpensTheFallbackScreenAfter20Seconds() {
        startApp();
        ActivityController<AdActivity> ad = openAdScreen();
        // Twenty seconds pass while paused with nothing started, so the fallback timer counts only
        // while the ad screen is resumed.
        ad.pause();
        idleFor(20);
        assertNull(shadowOf(ad.get()).getNextStartedActivity());

        ad.resume();
        // At 19 s after resume nothing has started yet. One more second reaches 20 s, and the
        // fallback screen opens.
        idleFor(19);
        assertNull(shadowOf(ad.get()).getNextStartedActivity());

        idleFor(1);
        assertEquals(FailbackAdActivity.class.getName(), shadowOf(ad.get()).getNextStartedActivity().getComponent().getClassName());
        assertTrue(ad.get().isFinishing());
        // The view time is stored in seconds; 2 s of slack covers the test's own run time.
        assertTrue(Math.abs(prefs("zentetro_admanager").getLong("ts_last_ad_view", 0) - nowSec()) <= 2);
    }

    @Test
    public void showAdShowsTheConfiguredVendorAndClosesWithTheAd() {
        InterstitialAd.fill = true;
        MoPubInterstitial.fill = true;
        com.facebook.ads.InterstitialAd.loadError = null;
        startApp();
        idleFor(1);

        ActivityController<AdActivity> ad = openAdScreen();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // The fetched config names admob as primary. With AdMob filled, the ad shows at once and
        // AdActivity finishes, so no fallback screen follows 20 s later.
        assertTrue(logged("AdManager", "Selected network: admob"));
        assertTrue(logged("AdManager", "Admob Ad shown"));
        assertTrue(ad.get().isFinishing());
        idleFor(20);
        assertNull(shadowOf(ad.get()).getNextStartedActivity());
    }

    @Test
    public void vendorChoiceTakesPrimaryThenFallbackThenTheFirstReady() throws Exception {
        MoPubInterstitial.fill = true;
        com.facebook.ads.InterstitialAd.loadError = null;
        startApp();
        idleFor(1);
        AdManager adm = AdManager.getInstance(activity);
        // AdMob, the primary vendor, has no fill, so the configured fallback FB is chosen.
        adm.show();
        assertTrue(logged("AdManager", "Selected network: FB"));

        File config = File.createTempFile("config", ".json");
        // Vendors x and y match no network, so the choice falls through to the first ready one,
        // MoPub.
        Files.writeString(config.toPath(), "{\"config\": {\"primary_ad_vendor\": \"x\", \"fallback_ad_vendor\": \"y\"}}");
        StandInServer other = new StandInServer(0, config, usageFile);
        System.setProperty("zentetro.config.url", other.configUrl());
        // The property is set before init, so init fetches from the other server; load then
        // refreshes the vendors.
        ControlConfig.init(app, "AFV-TEST");
        other.stop();
        idleFor(1);
        adm.load();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // Clearing the log leaves only the second show's selection line to match.
        ShadowLog.clear();
        adm.show();
        assertTrue(logged("AdManager", "Selected network: mopub"));
    }

    @Test
    public void fbErrorsHoldBackTheNextFbLoadForTheirTimes() {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        // Each pair is an FB error code and how long the next FB load is held back: 30 s for 1001,
        // 2000 and 2001, 30 min for 1002, and none for 1203.
        int[][] codeAndSeconds = {{1001, 30}, {2000, 30}, {2001, 30}, {1002, 30 * 60}, {1203, 0}};
        for (int[] c : codeAndSeconds) {
            // A fresh AdManager per case, so one code's hold-back does not carry into the next.
            ReflectionHelpers.setStaticField(AdManager.class, "staticInstanceAdManager", null);
            com.facebook.ads.InterstitialAd.loadError = new AdError(c[0], "error " + c[0]);
            AdManager adm = AdManager.getInstance(host);
            adm.load();
            shadowOf(android.os.Looper.getMainLooper()).idle();
            ShadowLog.clear();
            if (c[1] > 0) {
                // One second before the hold-back ends, a load must not start FB; the next second
                // ends it.
                idleFor(c[1] - 1);
                adm.load();
                assertFalse("code " + c[0], logged("AdManager", "Loading FB Ad"));
                idleFor(1);
            }
            com.facebook.ads.InterstitialAd.loadError = null;
            // With the error cleared, this load must log Loading FB Ad, showing that the hold-back
            // is over (or, for 1203, never applied).
            adm.load();
            assertTrue("code " + c[0], logged("AdManager", "Loading FB Ad"));
            shadowOf(android.os.Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void preloadEvery10SecondsCountsLoadSuccessesAndFailures() {
        InterstitialAd.fill = true;
        startApp();
        idleFor(1);
        // Counts come from zentetro_admanager after the first preload round. The 10 s step below
        // must add exactly one failure and no success.
        assertEquals(2, prefs("zentetro_admanager").getLong("ad_success_count", 0));
        assertEquals(2, prefs("zentetro_admanager").getLong("ad_failure_count", 0));

        idleFor(10);
        // AdMob is ready and FB waits out its no-fill, so only MoPub is asked again.
        assertEquals(2, prefs("zentetro_admanager").getLong("ad_success_count", 0));
        assertEquals(3, prefs("zentetro_admanager").getLong("ad_failure_count", 0));
    }

    @Test
    public void resumeOver120SecondsAfterTheLastAdShowsOneStoppingAndThenRestoringTheVpn() {
        // Ten recorded successes mean a high fill rate. A resume 121 s after the last ad is
        // expected to open the ad with the VPN stopped, while the next test's ten failures keep
        // the VPN up.
        prefs("zentetro_admanager").edit().putLong("ad_success_count", 10).commit();
        startApp();
        connect();
        // 121 s is one second past the 120 s limit.
        ReflectionHelpers.setField(AdManager.getInstance(activity), "utcLastAdView", nowSec() - 121);

        controller.pause().resume();
        assertEquals(AdActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertFalse(ActAPI.isVpnConnected());

        // Returning from the ad screen restarts the VPN through a service, which runServices must
        // run before the tunnel comes back.
        controller.pause().resume();
        runServices();
        waitFor(ActAPI::isVpnConnected);
    }

    @Test
    public void resumeKeepsTheVpnForALowFillRateAndShowsNoAdWithin120Seconds() {
        prefs("zentetro_admanager").edit().putLong("ad_failure_count", 10).commit();
        startApp();
        connect();
        // This resume comes within 120 s of the last ad, so no activity starts.
        controller.pause().resume();
        assertNull(shadowOf(activity).getNextStartedActivity());

        ReflectionHelpers.setField(AdManager.getInstance(activity), "utcLastAdView", nowSec() - 121);
        controller.pause().resume();
        assertEquals(AdActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(ActAPI.isVpnConnected());
    }

    @Test
    public void fallbackScreenInstallOpensTheStoreSearchAndCloseFinishes() {
        startApp();
        FailbackAdActivity fallback = Robolectric.buildActivity(FailbackAdActivity.class).setup().get();
        fallback.onBtnInstallClick(null);
        Intent store = shadowOf(fallback).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://search?q=pub:SamplePublisher", store.getDataString());

        // checkActivities(true) makes startActivity throw for an intent that no installed activity
        // handles, as on a device without the store. The tap must then start nothing and not
        // crash.
        shadowOf(app).checkActivities(true);
        fallback.onBtnInstallClick(null);
        assertNull(shadowOf(fallback).getNextStartedActivity());

        fallback.closeActivity(null);
        assertTrue(fallback.isFinishing());
    }
}
