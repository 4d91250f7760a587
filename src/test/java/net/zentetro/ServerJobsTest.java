/*
 * Checks the app's two server jobs against the local StandInServer. The first is ControlConfig
 * fetching and caching the config, and its typed getters. The second is UsageCheckService reading
 * the usage answer and posting a notification. Usage answers are written into the per-test
 * usageFile before the service runs. The notification with id 123456 is read back through the
 * shadow NotificationManager.
 */
package net.zentetro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import com.weltadex.dash.actclient.ActProxyService;

import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;

public class ServerJobsTest extends AppTestCase {

    private NotificationManager notifications() {
        return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private void writeUsage(String users) throws Exception {
        // A warning limit of 1000 MB and a cutoff of 2000 MB; users maps each uuid to its used_mb
        // and an optional msg.
        Files.writeString(usageFile.toPath(), "{\"warning_limit_mb\": 1000, \"cutoff_limit_mb\": 2000, \"users\": {" + users + "}}");
    }

    /** Runs one usage check for the stored uuid; returns the notification's text, or null. */
    private String checkUsage(String uuid) {
        // Stores the uuid and clears earlier notifications, so a stale one cannot answer. It then
        // runs the service once and waits until it stops itself before reading notification
        // 123456.
        prefs("fv_settings").edit().putString("uuid", uuid).commit();
        notifications().cancelAll();
        UsageCheckService service = Robolectric.buildService(UsageCheckService.class).create().startCommand(0, 1).get();
        waitFor(() -> shadowOf(service).isStoppedBySelf());
        Notification n = shadowOf(notifications()).getNotification(123456);
        return n == null ? null : n.extras.getString(Notification.EXTRA_TEXT);
    }

    @Test
    public void startFetchesTheConfigCachesItAndAdManagerFollowsIt() {
        startApp();
        assertEquals("admob", ControlConfig.getString("primary_ad_vendor"));
        // The raw config is cached in control_config under global_control_config.
        assertTrue(prefs("control_config").getString("global_control_config", "").contains("\"fallback_ad_vendor\":\"FB\""));
    }

    @Test
    public void withTheServerDownTheCachedConfigAndItsTypedGettersServe() {
        prefs("control_config").edit().putString("global_control_config",
                "{\"primary_ad_vendor\":\"FB\",\"n\":7,\"big\":12345678901,\"rate\":0.5,\"ads\":{\"k\":1}}").commit();
        // With the server stopped, init can only serve the cached config written above.
        server.stop();
        ControlConfig.init(app, "AFV-TEST");
        assertEquals("FB", ControlConfig.getString("primary_ad_vendor"));
        assertEquals(7, ControlConfig.getInt("n"));
        // 12345678901 is beyond int range, so it needs getLong. Missing keys give null or 0, and a
        // number read through getJSONObject gives null.
        assertEquals(12345678901L, ControlConfig.getLong("big"));
        assertEquals(0.5, ControlConfig.getDouble("rate"), 0);
        assertEquals(1, ControlConfig.getJSONObject("ads").optInt("k"));
        assertNull(ControlConfig.getString("missing"));
        assertEquals(0, ControlConfig.getInt("missing"));
        assertNull(ControlConfig.getJSONObject("n"));
    }

    @Test
    public void gettersAnswerDefaultsBeforeInit() {
        // Before any init the getters answer null and 0 rather than throwing.
        assertNull(ControlConfig.getString("primary_ad_vendor"));
        assertEquals(0, ControlConfig.getLong("n"));
        assertEquals(0, ControlConfig.getDouble("n"), 0);
    }

    @Test
    public void usageAlarmPostsTheWarningAndItsTapOpensTheApp() throws Exception {
        // 1500 MB lies between the warning and the cutoff, so the fallback power-user text is
        // expected.
        writeUsage("\"" + ActProxyService.getCodecId(ANDROID_ID, "AFV") + "\": {\"used_mb\": 1500}");
        startApp();
        // Sends the alarm's PendingIntent directly; idle delivers the broadcast, and runServices
        // runs the service the receiver started.
        shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).peekNextScheduledAlarm().operation.send();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        runServices();
        waitFor(() -> shadowOf(notifications()).getNotification(123456) != null);

        Notification n = shadowOf(notifications()).getNotification(123456);
        assertEquals(app.getString(R.string.fallback_power_user_msg), n.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("ZenteTro", n.extras.getString(Notification.EXTRA_TITLE));
        // Tapping the notification must open the main activity.
        n.contentIntent.send();
        assertEquals(ZenteTroActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void usageAnswersPickTheNotificationText() throws Exception {
        // W at exactly 1000 MB warns with its own msg. C at exactly 2000 MB gets the fallback
        // disconnect text, and CM with a msg uses it. U at 999 MB is under both limits, and NOBODY
        // is absent and logged as unknown.
        writeUsage("\"W\": {\"used_mb\": 1000, \"msg\": \"Slow down\"},"
                + "\"C\": {\"used_mb\": 2000}, \"CM\": {\"used_mb\": 3000, \"msg\": \"Cut off\"}, \"U\": {\"used_mb\": 999}");
        assertEquals("Slow down", checkUsage("W"));
        assertEquals(app.getString(R.string.fallback_disconnect_msg), checkUsage("C"));
        assertEquals("Cut off", checkUsage("CM"));
        assertNull(checkUsage("U"));
        assertNull(checkUsage("NOBODY"));
        assertTrue(logged("UsageCheckService", "Reason:Unknown uuid NOBODY"));
    }

    @Test
    public void usageCheckWithoutAStoredUuidAsksForTheDevicesOwn() throws Exception {
        writeUsage("\"" + ActProxyService.getCodecId(ANDROID_ID, "AFV") + "\": {\"used_mb\": 2500}");
        // No uuid is stored, so the service is expected to log that and use the code for the
        // device's ANDROID_ID, which here is over the cutoff.
        Robolectric.buildService(UsageCheckService.class).create().startCommand(0, 1);
        waitFor(() -> shadowOf(notifications()).getNotification(123456) != null);
        assertTrue(logged("UsageCheckService", "Failed to find UUID"));
    }

    @Test
    public void usageCheckWithTheServerDownPostsNothing() {
        // With the server down the fetch fails, the failure is logged, and no notification is
        // posted.
        server.stop();
        prefs("fv_settings").edit().putString("uuid", "W").commit();
        Robolectric.buildService(UsageCheckService.class).create().startCommand(0, 1);
        waitFor(() -> logged("UsageCheckService", "Exception while retrieving usage information"));
        assertNull(shadowOf(notifications()).getNotification(123456));
    }
}
