/*
 * Robolectric tests drive the VPN from several directions: they press the app's VPN button, send
 * connectivity broadcasts and lifecycle calls, and call ZenteTroService and ActAPI directly. They
 * then check the button text, the panda art, the logged Act events and the static connection
 * state. That state (ActAPI.isVpnConnected, ActVpnService.getState,
 * ZenteTroActivity.shouldVpnBeConnected) and ShadowVpnService's prepare result are static, so most
 * tests begin with startApp and set the prepare result just before the step that reads it. A null
 * prepare result stands for a VPN permission already granted; left unset, starting the VPN asks
 * for the consent screen instead. Checks of state changed by posted work come after an idle of the
 * main looper or a waitFor.
 */
package net.zentetro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.ParcelFileDescriptor;
import android.widget.ImageView;

import com.weltadex.dash.actclient.ActAPI;
import com.weltadex.dash.actclient.ActVpnService;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowVpnService;
import org.robolectric.util.ReflectionHelpers;

public class VpnTest extends AppTestCase {

    @Test
    public void connectShowsConnectingThenDisconnectWithTheConnectedArt() {
        startApp();
        // Granted in advance, so this click starts the service without the consent screen that the
        // next test sees.
        ShadowVpnService.setPrepareResult(null);
        vpnButton().performClick();
        runServices();
        // Runs what the click left queued on the main looper before the button text is read.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(activity.getString(R.string.vpn_connecting), vpnButton().getText());

        waitFor(() -> vpnButton().getText().equals("Disconnect"));
        assertTrue(ActAPI.isVpnConnected());
        assertEquals(ActVpnService.Connected, ActVpnService.getState());
        // Connected shows btn_vpnconnect; after a disconnect the art is btn2_vpnconnect, as a
        // later test checks.
        assertEquals(R.drawable.btn_vpnconnect, shadowOf(((ImageView) activity.findViewById(R.id.imgViewPanda)).getDrawable()).getCreatedFromResId());
        // Act event 105 comes with the connect; the tests below expect 106 after a disconnect and
        // 107 after a refused tunnel.
        waitFor(() -> logged("ActEventHandler", "Received Act Event:" + 105));
    }

    @Test
    public void permissionScreenIsAskedForAndItsOkConnects() {
        startApp();
        vpnButton().performClick();

        // With no permission granted, the click asks for consent through startActivityForResult
        // with request code ACT_VPN_PREPARED, and no service is started until the answer arrives.
        ShadowActivity.IntentForResult asked = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(ActAPI.ACT_VPN_PREPARED, asked.requestCode);
        assertNull(shadowOf(app).peekNextStartedService());

        // The permission is marked granted before the OK answer is delivered, as it would be once
        // the user agreed on the consent screen.
        ShadowVpnService.setPrepareResult(null);
        shadowOf(activity).receiveResult(asked.intent, Activity.RESULT_OK, null);
        runServices();
        waitFor(() -> vpnButton().getText().equals("Disconnect"));
    }

    @Test
    public void disconnectBringsBackConnectAndTheOtherArt() {
        startApp();
        connect();

        // A second click while connected disconnects and also clears the wanted state that
        // shouldVpnBeConnected reports.
        vpnButton().performClick();
        waitFor(() -> vpnButton().getText().equals("Connect"));
        assertFalse(ActAPI.isVpnConnected());
        assertFalse(ZenteTroActivity.shouldVpnBeConnected());
        assertEquals(R.drawable.btn2_vpnconnect, shadowOf(((ImageView) activity.findViewById(R.id.imgViewPanda)).getDrawable()).getCreatedFromResId());
        assertTrue(logged("ActEventHandler", "Received Act Event:" + 106));
    }

    @Test
    public void refusedTunnelShowsFailureAlertsAndTogglesTheFailedTexts() {
        startApp();
        ShadowVpnService.setPrepareResult(null);
        vpnButton().performClick();
        // The permission is withdrawn before the tunnel is built, so the builder gives none.
        ShadowVpnService.setPrepareResult(new Intent());
        runServices();
        // Without a tunnel the connect fails: the button shows vpn_failed, the wanted state is
        // cleared and an alert asks for a restart.
        waitFor(() -> vpnButton().getText().equals(activity.getString(R.string.vpn_failed)));

        assertFalse(ActAPI.isVpnConnected());
        assertFalse(ZenteTroActivity.shouldVpnBeConnected());
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.vpn_failed_needs_restart), shadowOf(alert).getMessage());
        waitFor(() -> logged("ActEventHandler", "Received Act Event:" + 107));

        // The failed button alternates between two texts, so two reads two seconds apart must give
        // both, in either order; an unchanged text fails, since Set.of throws on the duplicate.
        String first = vpnButton().getText().toString();
        idleFor(2);
        String second = vpnButton().getText().toString();
        assertTrue(first + " / " + second, java.util.Set.of(first, second).equals(java.util.Set.of(
                activity.getString(R.string.vpn_failed), activity.getString(R.string.needs_sys_restart))));

        // The receiver no longer restarts a failed VPN when the network changes.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // Idling delivers the broadcast before the queue of started services is checked.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertNull(shadowOf(app).peekNextStartedService());
    }

    @Test
    public void withNoNetworkConnectAndResumeOpenTheNoInternetAlert() {
        startApp();
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
        // The live network info is kept so it can be restored later; a null active network then
        // stands for no connection.
        NetworkInfo online = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);

        vpnButton().performClick();
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.no_internet), shadowOf(alert).getMessage());
        // The click neither asks for consent nor marks the VPN as wanted.
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        assertFalse(ZenteTroActivity.shouldVpnBeConnected());
        alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        shadowOf(cm).setActiveNetworkInfo(online);
        connect();
        shadowOf(cm).setActiveNetworkInfo(null);
        // With the VPN wanted and no network, resuming opens a fresh no_internet alert, not the
        // one dismissed above.
        controller.pause().resume();
        AlertDialog again = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(again != alert && again.isShowing());
        assertEquals(activity.getString(R.string.no_internet), shadowOf(again).getMessage());
    }

    @Test
    public void connectivityLossStopsTheTunnelAndItsReturnRestartsIt() {
        startApp();
        connect();
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(android.content.Context.CONNECTIVITY_SERVICE);

        // The info still says available, so the tunnel stopping shows the connectivity check goes
        // by the DISCONNECTED state.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        waitFor(() -> !ActAPI.isVpnConnected());
        assertEquals("Connect", vpnButton().getText());

        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // Idling delivers the broadcast before runServices, and the tunnel comes back without
        // another click.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        runServices();
        waitFor(ActAPI::isVpnConnected);
    }

    @Test
    public void destroyingTheMainScreenStopsTheTunnelAndTheClient() {
        startApp();
        connect();
        // The whole teardown of the main screen stops the tunnel, clears the wanted state and logs
        // the client as stopped.
        controller.pause().stop().destroy();
        assertFalse(ActAPI.isVpnConnected());
        assertFalse(ZenteTroActivity.shouldVpnBeConnected());
        assertEquals(ActVpnService.Disconnected, ActVpnService.getState());
        assertTrue(logged("actclient", "stopped"));

        // One idle second lets pending work finish; then thirty more must add no AdManager log, so
        // nothing goes on scheduling ads once the screen is gone.
        idleFor(1);
        int adLogs = ShadowLog.getLogsForTag("AdManager").size();
        idleFor(30);
        assertEquals(adLogs, ShadowLog.getLogsForTag("AdManager").size());
    }

    /** An app's base activity that handles the results for the activities built on it. */
    public static class ResultHandlingActivity extends Activity {
        /**
         * The empty body is enough: the test below relies on the override existing, not on what it
         * does.
         */
        @Override
        protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        }
    }

    /**
     * Declares no onActivityResult itself but inherits the one above, which startVpn accepts.
     */
    public static class InheritedResultActivity extends ResultHandlingActivity {
    }

    @Test
    public void startVpnNeedsAnActivityWithItsOwnOnActivityResultForThePermission() {
        startApp();
        // Without an activity and without permission, startVpn answers false.
        assertFalse(ActAPI.startVpn(app, null, ZenteTroService.class));

        Activity plain = Robolectric.buildActivity(HowFreeActivity.class).setup().get();
        // HowFreeActivity is refused: false, an alert naming onActivityResult once the looper
        // runs, and no consent screen.
        assertFalse(ActAPI.startVpn(app, plain, ZenteTroService.class));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(dialog).getMessage().toString().contains("onActivityResult"));
        assertNull(shadowOf(plain).getNextStartedActivityForResult());

        Activity inheriting = Robolectric.buildActivity(InheritedResultActivity.class).setup().get();
        // An override inherited from a superclass counts, so the consent screen is started with
        // ACT_VPN_PREPARED.
        assertTrue(ActAPI.startVpn(app, inheriting, ZenteTroService.class));
        assertEquals(ActAPI.ACT_VPN_PREPARED, shadowOf(inheriting).getNextStartedActivityForResult().requestCode);

        // Once the permission is granted no consent is needed, and even the refused activity
        // starts ZenteTroService.
        ShadowVpnService.setPrepareResult(null);
        assertTrue(ActAPI.startVpn(app, plain, ZenteTroService.class));
        assertEquals(ZenteTroService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void serviceConnectivityExtraStartsOrStopsByWantedState() {
        startApp();
        connect();
        // A connectivity extra of false stops the tunnel and returns START_NOT_STICKY.
        Intent lost = new Intent(app, ZenteTroService.class).putExtra("connectivity", false);
        ZenteTroService service = Robolectric.buildService(ZenteTroService.class, lost).create().get();
        assertEquals(android.app.Service.START_NOT_STICKY, service.onStartCommand(lost, 0, 1));
        assertEquals(ActVpnService.Disconnected, ActVpnService.getState());
        assertFalse(ActAPI.isVpnConnected());

        Intent back = new Intent(app, ZenteTroService.class).putExtra("connectivity", true);
        // True, with the VPN still wanted from connect(), returns START_STICKY and the tunnel
        // comes back.
        assertEquals(android.app.Service.START_STICKY, service.onStartCommand(back, 0, 2));
        runServices();
        waitFor(ActAPI::isVpnConnected);

        // Revoking the permission stops the tunnel and the service.
        service.onRevoke();
        assertFalse(ActAPI.isVpnConnected());
        assertFalse(ActVpnService.isRunning());
    }

    @Test
    public void serviceWithoutWantedVpnOrOnDestroyReportsStopped() {
        startApp();
        Intent start = new Intent(app, ZenteTroService.class);
        // Started before any connect and with no extra, the service leaves the tunnel down and
        // does not log vpnConnect.
        ZenteTroService service = Robolectric.buildService(ZenteTroService.class, start).create().startCommand(0, 1).get();
        assertEquals(ActVpnService.Disconnected, ActVpnService.getState());
        assertFalse(logged("actclient", "vpnConnect"));

        connect();
        // Destroying the service after a connect brings the button back to Connect.
        service.onDestroy();
        waitFor(() -> vpnButton().getText().equals("Connect"));
        assertFalse(ActVpnService.isRunning());
    }

    @Test
    public void sockProtectCallbackProtectsASocketButNotAFileOrFdZeroBeforeAndWithTheTunnel() throws java.io.IOException {
        startApp();
        // Before any tunnel, the fd of a plain file is refused with the failed message, since the
        // shadow below protects only sockets.
        ZenteTroService beforeTunnel = Robolectric.buildService(ZenteTroService.class).create().get();
        File file = File.createTempFile("tunnel", null);
        file.deleteOnExit();
        int fileFd = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY).getFd();
        beforeTunnel.sock_protect_callback(fileFd);
        assertTrue(logged("ActVpnService", "socket protect failed " + fileFd));

        ZenteTroService service = (ZenteTroService) connect();
        // Walks /proc/self/fd, which needs Linux, for an fd whose link reads socket:, keeping the
        // last one found; it stays -1 if there is none.
        int socketFd = -1;
        for (File fd : new File("/proc/self/fd").listFiles()) {
            try {
                if (Files.readSymbolicLink(fd.toPath()).toString().startsWith("socket:")) {
                    socketFd = Integer.parseInt(fd.getName());
                }
            } catch (java.nio.file.NoSuchFileException closedSinceListed) {
                // The fd of the listing itself, closed by now.
            }
        }
        service.sock_protect_callback(socketFd);
        assertTrue(logged("ActVpnService", "socket protect success " + socketFd));
        // The tunnel's own fd is read from ActVpnService's static mInterface; it is not a socket,
        // so protecting it fails.
        int tunFd = ReflectionHelpers.<ParcelFileDescriptor>getStaticField(ActVpnService.class, "mInterface").getFd();
        service.sock_protect_callback(tunFd);
        assertTrue(logged("ActVpnService", "socket protect failed " + tunFd));
        // Fd 0 gets its own bad-socket message instead of the failed one.
        service.sock_protect_callback(0);
        assertTrue(logged("ActVpnService", "socket protect bad socket 0"));
    }

    @Test
    public void actApiInitSetsTheProxyPortOnlyWithTheProxyBit() {
        // s_ProxyPort is reset first; after VPN-mode init it is still 0, so setProxy sets
        // http.proxyPort to "0".
        org.robolectric.util.ReflectionHelpers.setStaticField(com.weltadex.dash.actclient.ActProxySettings.class, "s_ProxyPort", 0);
        ActAPI.actAPIInit("/data/app", "AFV-1", ActAPI.ACT_API_MODE_VPN);
        ActAPI.setProxy(null);
        assertEquals("0", System.getProperty("http.proxyPort"));

        ActAPI.actAPIInit("/data/app", "AFV-1", ActAPI.ACT_API_MODE_ALL);
        assertTrue(ActAPI.setProxy(null));
        assertEquals("127.0.0.1", System.getProperty("http.proxyHost"));
        assertEquals("20000", System.getProperty("http.proxyPort"));
        // System properties are JVM-wide, so the proxy hosts are cleared to keep them out of later
        // tests.
        System.clearProperty("http.proxyHost");
        System.clearProperty("https.proxyHost");

        ActAPI.init("/data/act");
        assertTrue(logged("actclient", "client initialized, data dir /data/act"));
    }

    @Test
    public void actConfigListsItsFieldsUpToTheAccelerator() {
        com.weltadex.dash.actclient.ActConfig config = new com.weltadex.dash.actclient.ActConfig();
        config.accelerator = "accel.example";
        config.registered = 1;
        config.userName = "left-out";
        String text = config.toString();
        // Each field is written as name, two tabs, value and CRLF: codec leads, registered is
        // listed as isRegistered, accelerator ends the text, and userName is left out.
        assertTrue(text.startsWith("codec\t\tfalse\r\n"));
        assertTrue(text.contains("isRegistered\t\t1\r\n"));
        assertTrue(text.endsWith("accelerator\t\taccel.example\r\n"));
        assertFalse(text.contains("left-out"));
    }
}
