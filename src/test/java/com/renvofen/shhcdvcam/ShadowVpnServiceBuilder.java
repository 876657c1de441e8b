package com.renvofen.shhcdvcam;

import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import com.android.internal.net.VpnConfig;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

/**
 * Program A's host set-up (named by com/renvofen/shhcdvcam/robolectric.properties): the platform's VPN interface
 * builder on the JVM. The string overloads parse the address with the JVM (the platform's parser is libcore's) and
 * hand it to the InetAddress overloads; establish() hands the configuration to the host, which keeps it as the
 * interface established last, and answers a pipe's read end as the interface's descriptor.
 */
@Implements(VpnService.Builder.class)
public class ShadowVpnServiceBuilder {
    private static volatile VpnConfig established;
    @RealObject private VpnService.Builder builder;

    /** The configuration (session, addresses, routes, DNS servers, MTU) of the interface established last. */
    public static VpnConfig established() {
        return established;
    }

    @Implementation protected VpnService.Builder addAddress(String address, int prefixLength) { return builder.addAddress(parse(address), prefixLength); }
    @Implementation protected VpnService.Builder addDnsServer(String address) { return builder.addDnsServer(parse(address)); }

    @Implementation
    protected ParcelFileDescriptor establish() throws IOException {
        VpnConfig config = ReflectionHelpers.getField(builder, "mConfig");
        config.addresses = ReflectionHelpers.getField(builder, "mAddresses");
        config.routes = ReflectionHelpers.getField(builder, "mRoutes");
        established = config;
        return ParcelFileDescriptor.createPipe()[0];
    }

    private static InetAddress parse(String address) {
        try {
            return InetAddress.getByName(address);
        } catch (UnknownHostException e) {
            throw new IllegalArgumentException(address, e);
        }
    }
}
