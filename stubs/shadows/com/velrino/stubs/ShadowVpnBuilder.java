package com.velrino.stubs;

import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;

/**
 * Stands in for the OS's VPN interface behind VpnService.Builder (Robolectric's can't build one):
 * it records the configuration it is given, and establish() hands out one end of a pipe as the
 * interface, keeping the other end (peer) as the OS's side, where the system's packets come from.
 */
@Implements(VpnService.Builder.class)
public class ShadowVpnBuilder {
    /** The builder that last established an interface. */
    public static ShadowVpnBuilder last;

    @RealObject VpnService.Builder real;
    public final List<String> addresses = new ArrayList<>(), routes = new ArrayList<>(),
            dnsServers = new ArrayList<>(), searchDomains = new ArrayList<>();
    public String session;
    public int mtu;
    public ParcelFileDescriptor peer;

    @Implementation
    protected VpnService.Builder addAddress(String address, int prefixLength) {
        addresses.add(address + "/" + prefixLength);
        return real;
    }

    @Implementation
    protected VpnService.Builder addRoute(String address, int prefixLength) {
        if (prefixLength < 0 || prefixLength > 32) throw new IllegalArgumentException("Bad prefix length " + prefixLength);
        routes.add(address + "/" + prefixLength);
        return real;
    }

    @Implementation
    protected VpnService.Builder addDnsServer(String address) {
        dnsServers.add(address);
        return real;
    }

    @Implementation
    protected VpnService.Builder addSearchDomain(String domain) {
        searchDomains.add(domain);
        return real;
    }

    @Implementation
    protected VpnService.Builder setSession(String session) {
        this.session = session;
        return real;
    }

    @Implementation
    protected VpnService.Builder setMtu(int mtu) {
        if (mtu <= 0) throw new IllegalArgumentException("Bad mtu");
        this.mtu = mtu;
        return real;
    }

    @Implementation
    protected ParcelFileDescriptor establish() throws IOException {
        ParcelFileDescriptor[] pipe = ParcelFileDescriptor.createPipe();
        peer = pipe[1];
        last = this;
        return pipe[0];
    }

    @Resetter
    public static void reset() {
        last = null;
    }
}
