// Stand-in for Android's VPN (TUN) facility under Robolectric: a shadow of VpnService.Builder whose
// establish() opens the file that a run names in tunFile as the TUN, or answers null (no VPN
// consent) when it names none. The address methods only return the builder.
package unnamed;

import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

@Implements(VpnService.Builder.class)
public class ShadowVpnBuilder {
    public static File tunFile;

    @RealObject
    private VpnService.Builder builder;

    @Implementation
    protected VpnService.Builder addAddress(String address, int prefixLength) {
        return builder;
    }

    @Implementation
    protected VpnService.Builder addDnsServer(String address) {
        return builder;
    }

    @Implementation
    protected VpnService.Builder addRoute(String address, int prefixLength) {
        return builder;
    }

    @Implementation
    protected ParcelFileDescriptor establish() throws FileNotFoundException {
        return tunFile == null ? null : ParcelFileDescriptor.open(tunFile, ParcelFileDescriptor.MODE_READ_WRITE);
    }
}
