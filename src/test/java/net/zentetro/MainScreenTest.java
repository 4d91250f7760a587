/*
 * Covers the main screen of a running app: start-up state and the usage alarm, the device code,
 * the back key and a return from the background, the label toggle, the How Free screen, the rating
 * prompt and analytics. Tests drive ZenteTroActivity through its ActivityController, advance time
 * with idleFor and read views, preferences, toasts, dialogs and log lines.
 */
package net.zentetro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;
import android.widget.Button;

import com.weltadex.dash.actclient.ActAPI;
import com.weltadex.dash.actclient.ActProxyService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class MainScreenTest extends AppTestCase {

    @Test
    public void startSetsUpTheClientAndEnablesConnect() {
        startApp();
        assertEquals("Connect", vpnButton().getText());
        assertTrue(vpnButton().isEnabled());

        String uuid = prefs("fv_settings").getString("uuid", null);
        // The stored uuid is the code for this ANDROID_ID with product AFV, so it reads AFV
        // followed by 4, 4 and 3 upper-case hex digits.
        assertEquals(ActProxyService.getCodecId(ANDROID_ID, "AFV"), uuid);
        assertTrue(uuid.matches("AFV-[0-9A-F]{4}-[0-9A-F]{4}-[0-9A-F]{3}"));
        assertTrue(logged("actclient", "init, data dir " + app.getApplicationInfo().dataDir + ", vpn code " + uuid));
        assertTrue(logged("actclient", "accelerator accel.closest.zentetro.org"));

        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).peekNextScheduledAlarm();
        // 15 × 60 × 1000 = 900000 ms, an RTC_WAKEUP alarm whose intent targets
        // UsageCheckAlarmReceiver.
        assertEquals(15 * 60 * 1000, alarm.getIntervalMs());
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
        assertEquals(UsageCheckAlarmReceiver.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void codecIdIsStablePerDeviceAndProduct() {
        // The same inputs give the same code, a different Android id gives a different one, and
        // the product code is the prefix.
        assertEquals(ActProxyService.getCodecId("a1", "AFV"), ActProxyService.getCodecId("a1", "AFV"));
        assertFalse(ActProxyService.getCodecId("a1", "AFV").equals(ActProxyService.getCodecId("a2", "AFV")));
        assertTrue(ActProxyService.getCodecId("a1", "XYZ").startsWith("XYZ-"));
    }

    @Test
    public void backKeepsTheVpnInTheBackgroundAndTheEmptiedScreenIsRebuiltOnReturn() {
        startApp();
        connect();
        // Back returns true: it shows the toast and moves the task back without finishing, so the
        // connection stays up.
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertEquals("ZenteTro running in Background.", ShadowToast.getTextOfLatestToast());
        assertTrue(shadowOf(activity).isTaskMovedToBack());
        assertFalse(activity.isFinishing());

        controller.pause().stop();
        // After 5 s stopped, the layout is expected to be gone while the VPN stays connected.
        // Returning rebuilds it with the FB banner, and the button still reads Disconnect.
        idleFor(5);
        assertNull(activity.findViewById(R.id.ParentLayout));
        assertTrue(ActAPI.isVpnConnected());

        controller.restart().resume();
        assertNotNull(activity.findViewById(R.id.ParentLayout));
        android.view.ViewGroup banner = activity.findViewById(R.id.banner_container);
        assertTrue(banner.getChildAt(0) instanceof com.facebook.ads.AdView);
        assertEquals("Disconnect", vpnButton().getText());
    }

    @Test
    public void returningWithin5SecondsKeepsTheScreen() {
        startApp();
        controller.pause();
        // A 3 s pause is under the 5 s limit, so the layout is kept.
        idleFor(3);
        controller.resume();
        idleFor(3);
        assertNotNull(activity.findViewById(R.id.ParentLayout));
    }

    @Test
    public void labelsToggleEvery2SecondsOnlyWhileVisible() {
        startApp();
        Button showAd = activity.findViewById(R.id.show_ad);
        // At 2 s the show_ad label switches to the help text while the VPN button stays Connect;
        // at 4 s it switches back.
        idleFor(2);
        assertEquals(activity.getString(R.string.help_remain_free), showAd.getText());
        assertEquals("Connect", vpnButton().getText());
        idleFor(2);
        assertEquals(activity.getString(R.string.show_ad), showAd.getText());

        controller.pause();
        // While paused, 4 s more leave the label unchanged, so the toggle runs only while the
        // screen is visible.
        idleFor(4);
        assertEquals(activity.getString(R.string.show_ad), showAd.getText());
    }

    @Test
    public void optionsMenuInflates() {
        startApp();
        assertTrue(activity.onCreateOptionsMenu(new RoboMenu(activity)));
    }

    @Test
    public void howFreeOpensAndItsBackButtonAndUpArrowCloseIt() {
        startApp();
        activity.onBtnHowFreeTap(null);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(HowFreeActivity.class.getName(), next.getComponent().getClassName());

        HowFreeActivity howFree = Robolectric.buildActivity(HowFreeActivity.class, next).setup().get();
        // Home-as-up must be set for the up arrow to show. A click on android.R.id.home finishes
        // the screen, as the back button handler also must.
        assertTrue((howFree.getActionBar().getDisplayOptions() & android.app.ActionBar.DISPLAY_HOME_AS_UP) != 0);
        assertTrue(shadowOf(howFree).clickMenuItem(android.R.id.home));
        assertTrue(howFree.isFinishing());

        // A second instance, because the first one is already finishing.
        HowFreeActivity again = Robolectric.buildActivity(HowFreeActivity.class, next).setup().get();
        again.onBtnBackClick(null);
        assertTrue(again.isFinishing());
    }

    @Test
    public void ratingPromptShowsAfter5LaunchesOver5DaysAndNotBefore() {
        long sixDaysAgo = System.currentTimeMillis() - 6L * 24 * 60 * 60 * 1000;
        // First launch six days ago with three launches stored. This launch, the fourth, must show
        // no prompt; the fifth, from startApp, must show it.
        prefs("apprate_prefs").edit().putLong("date_firstlaunch", sixDaysAgo).putLong("launch_count", 3).commit();
        ActivityController<ZenteTroActivity> fourth = Robolectric.buildActivity(ZenteTroActivity.class).setup();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        fourth.pause().stop().destroy();

        startApp();
        AlertDialog rate = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Rate this app", shadowOf(rate).getTitle());
        // The positive button opens the store's details page for net.zentetro.
        rate.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals("market://details?id=net.zentetro", shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void ratingPromptWaits5DaysWhateverTheLaunches() {
        // Twenty launches, but the first launch is now, so the five-day wait still holds.
        prefs("apprate_prefs").edit().putLong("date_firstlaunch", System.currentTimeMillis()).putLong("launch_count", 20).commit();
        startApp();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void analyticsGetsScreenViewsTapsAndEventsUnderGaManagersNames() {
        startApp();
        activity.findViewById(R.id.show_ad).performClick();
        GAManager.reportEvent("Paid Ad Clicked");
        // The screen view, the tap and the event must reach the GAv4 log under their cd= names,
        // the first two with the AFV suffix. waitFor gives time for any that come from another
        // thread.
        waitFor(() -> logged("GAv4", "cd=Home Screen Screen View AFV")
                && logged("GAv4", "cd=Install an App Btn Tap AFV")
                && logged("GAv4", "cd=Paid Ad Clicked,"));
    }
}
