// Stand-in for the VPN device's socket protection: VpnService.protect(int) goes to this native,
// which Robolectric leaves unimplemented. Only a socket that is open in this process is protected.
package net.zentetro.stubs;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "com.android.internal.net.NetworkUtilsInternal", isInAndroidSdk = false)
public class ShadowNetworkUtilsInternal {
    @Implementation
    protected static boolean protectFromVpn(int socketfd) {
        try {
            // Unlike the Android native, nothing is routed around the VPN; only the fd's type is
            // checked.
            return Files.readSymbolicLink(Paths.get("/proc/self/fd/" + socketfd)).toString().startsWith("socket:");
        } catch (IOException e) {
            return false;
        }
    }
}
