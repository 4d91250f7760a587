// Stand-in for the VPN device: Robolectric has no tun device, and its own VpnService.Builder dies
// in addAddress on a method that the JVM lacks. establish() gives no interface while the app still
// needs the user's VPN permission, else an open file in place of the tun device.
package net.zentetro.stubs;

import android.app.PendingIntent;
import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.IOException;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

@Implements(VpnService.Builder.class)
public class ShadowVpnServiceBuilder {
    @RealObject
    private VpnService.Builder realBuilder;
    private VpnService service;

    @Implementation
    protected void __constructor__(VpnService service) {
        this.service = service;
    }

    @Implementation
    protected VpnService.Builder setMtu(int mtu) {
        // The MTU is dropped unchecked here, unlike Android, whose Builder throws
        // IllegalArgumentException on a non-positive MTU.
        return realBuilder;
    }

    @Implementation
    protected VpnService.Builder addAddress(String address, int prefixLength) {
        // The address is neither stored nor checked here, while Android throws
        // IllegalArgumentException on a bad address or prefix.
        return realBuilder;
    }

    @Implementation
    protected VpnService.Builder addRoute(String address, int prefixLength) {
        return realBuilder;
    }

    @Implementation
    protected VpnService.Builder addDnsServer(String address) {
        return realBuilder;
    }

    @Implementation
    protected VpnService.Builder setSession(String session) {
        return realBuilder;
    }

    @Implementation
    protected VpnService.Builder setConfigureIntent(PendingIntent intent) {
        return realBuilder;
    }

    @Implementation
    protected ParcelFileDescriptor establish() throws IOException {
        if (VpnService.prepare(service) != null) {
            return null;
        }
        File tun = File.createTempFile("tun", null);
        tun.deleteOnExit();
        return ParcelFileDescriptor.open(tun, ParcelFileDescriptor.MODE_READ_WRITE);
    }
}
