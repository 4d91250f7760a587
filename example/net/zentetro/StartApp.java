/*
 * Runs the whole app in Robolectric as one device session. It starts a local StandInServer and
 * publishes its config and usage URLs as system properties before the launch, so they are in place
 * when the app starts. It then replays any taps and alarm firings named by system properties.
 * After every step, run pumps the main looper for a fixed stretch, so chains of screens and
 * services the app starts keep going. At the end it prints the button state, stored preferences,
 * alarms and notifications, and writes a PNG of the window.
 */
package net.zentetro;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;

import com.weltadex.dash.actclient.ActAPI;

import net.zentetro.stubs.StandInServer;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowVpnService;

/**
 * Runs the app as a phone would: `mvn test -Dtest=StartApp`. Optional -Dtaps=vpn_action,show_ad
 * taps those views, in order, once the app has started; -DfireAlarms=true then fires the alarms
 * that the app has set, as if their time had come. The config and usage servers are the stand-in
 * in stubs/server, on loopback.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    /**
     * Each call to run lasts 25 × 10 = 250 passes of 100 ms, which is 25 s of looper time, plus
     * about 5 s of real sleep (250 × 20 ms).
     */
    private static final int SECONDS_PER_STEP = 25;

    @Test
    public void start() throws Exception {
        // Sends android.util.Log output to stdout, so the app's own log lines interleave with the
        // == markers printed here.
        ShadowLog.stream = System.out;
        StandInServer server = new StandInServer(0, new File("stubs/server/config.json"), new File("stubs/server/usage.json"));
        System.setProperty("zentetro.config.url", server.configUrl());
        System.setProperty("zentetro.usage.url", server.usageUrl());

        Application app = RuntimeEnvironment.getApplication();
        // Granted at install on a phone.
        shadowOf(app).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE);
        // A fixed ANDROID_ID keeps the device code derived from it (ActProxyService.getCodecId
        // with product AFV) the same on every run.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "5a1e0c2f9d3b7e41");
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // setup() drives create, start, post-create, resume and visible, as a start from the
        // launcher would.
        ZenteTroActivity activity = Robolectric.buildActivity(ZenteTroActivity.class, launch).setup().get();
        run(activity);

        // An unset or empty property splits to one empty string, which the isEmpty check skips.
        // Names are view id names: getIdentifier returns 0 for an unknown name, which matches no
        // view.
        for (String tap : System.getProperty("taps", "").split(",")) {
            if (!tap.isEmpty()) {
                System.out.println("== tap " + tap);
                activity.findViewById(app.getResources().getIdentifier(tap, "id", app.getPackageName())).performClick();
                run(activity);
            }
        }

        AlarmManager alarmManager = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        // Boolean.getBoolean is true only for the exact text true, ignoring case. Each alarm's
        // PendingIntent is sent at once, whatever its trigger time, and run then lets the receiver
        // and the service it starts do their work.
        if (Boolean.getBoolean("fireAlarms")) {
            for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarmManager).getScheduledAlarms()) {
                System.out.println("== alarm fires: " + shadowOf(alarm.operation).getSavedIntent());
                alarm.operation.send();
                run(activity);
            }
        }

        Button button = activity.findViewById(R.id.vpn_action);
        System.out.println("== button: \"" + button.getText() + "\", enabled " + button.isEnabled());
        // fv_settings holds the device code under uuid, and control_config holds the cached server
        // config.
        System.out.println("== fv_settings uuid: " + app.getSharedPreferences("fv_settings", Context.MODE_PRIVATE).getString("uuid", null));
        System.out.println("== control_config: " + app.getSharedPreferences("control_config", 0).getAll());
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarmManager).getScheduledAlarms()) {
            // Interval in ms divided by 60000 gives whole minutes, so the usage alarm of 900000 ms
            // prints as every 15 min.
            System.out.println("== alarm: every " + alarm.getIntervalMs() / 60000 + " min -> " + shadowOf(alarm.operation).getSavedIntent());
        }
        for (Notification notification : shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications()) {
            System.out.println("== notification: " + notification.extras.getCharSequence(Notification.EXTRA_TEXT));
        }
        // The decor view has been laid out by now, so its width and height size the bitmap.
        screenshot(activity.getWindow().getDecorView(), new File("target/screenshot.png"));
        server.stop();
    }

    /**
     * Runs the main looper for a while, starting each activity and service that the app asks for;
     * when the app asks for the VPN permission, the user allows it in the system's dialog.
     */
    private static void run(Activity activity) throws Exception {
        // Each pass advances the looper clock by 100 ms and runs what is due. It then sleeps 20 ms
        // of real time, so background threads can post their results before the next pass.
        for (int i = 0; i < SECONDS_PER_STEP * 10; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
            // Only one pending start-for-result is taken per pass. The VPN consent request is
            // recognized by its request code, ActAPI.ACT_VPN_PREPARED.
            ShadowActivity.IntentForResult asked = shadowOf(activity).getNextStartedActivityForResult();
            if (asked != null && asked.requestCode == ActAPI.ACT_VPN_PREPARED) {
                System.out.println("== VPN permission allowed");
                // A null prepare result makes later VpnService.prepare calls report consent as
                // already given. RESULT_OK then goes back to the activity, as the dialog's allow
                // button would send it.
                ShadowVpnService.setPrepareResult(null);
                shadowOf(activity).receiveResult(asked.intent, Activity.RESULT_OK, null);
            }
            Intent started;
            // Drains every activity start queued on the application since the last pass. Each one
            // is built and set up, so its own onCreate and resume run.
            while ((started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
                // The system's own screens (the VPN dialog, the store) have no component here.
                if (started.getComponent() != null) {
                    System.out.println("== starting activity " + started.getComponent().getClassName());
                    Robolectric.buildActivity(StartApp.<Activity>type(started), started).setup();
                }
            }
            // Each queued service is created and given one start command (flags 0, startId 1), as
            // the system does on startService.
            while ((started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
                System.out.println("== starting service " + started.getComponent().getClassName());
                Robolectric.buildService(StartApp.<android.app.Service>type(started), started).create().startCommand(0, 1);
            }
        }
    }

    /**
     * Loads the class named by the intent's explicit component. The unchecked cast lets each
     * caller take an Activity or a Service subtype without a cast of its own. It throws
     * ClassNotFoundException when the name is not on the test classpath.
     */
    @SuppressWarnings("unchecked")
    private static <T> Class<T> type(Intent intent) throws ClassNotFoundException {
        return (Class<T>) Class.forName(intent.getComponent().getClassName());
    }

    /**
     * Renders the view tree into an ARGB_8888 bitmap through View.draw and writes it as PNG, where
     * the quality 100 has no effect because PNG is lossless. The class-level NATIVE graphics mode
     * makes the drawing give real pixels.
     */
    private static void screenshot(View view, File file) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("== screenshot: " + file);
    }
}
