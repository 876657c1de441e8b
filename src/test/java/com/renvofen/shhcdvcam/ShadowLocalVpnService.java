/*
 * A Robolectric shadow of LocalVpnService whose eight jni_ methods each pass their arguments
 * unchanged to the LibNet static method of the matching name and return its result. This lets the
 * service's native calls run inside the JVM.
 */
package com.renvofen.shhcdvcam;

import com.quasalor.vpnkit.LocalVpnService;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowVpnService;

import standin.vpn.LibNet;

/**
 * Program A's host set-up (named by com/renvofen/shhcdvcam/robolectric.properties): binds LocalVpnService's
 * native methods to the libnet.so stand-in.
 */
@Implements(LocalVpnService.class)
public class ShadowLocalVpnService extends ShadowVpnService {
    /**
     * Static, like the method it replaces, so LibNet.checkPcg is called without a service
     * instance.
     */
    @Implementation protected static int jni_checkPcg() { return LibNet.checkPcg(); }
    @Implementation protected long jni_init(int sdk) { return LibNet.init(sdk); }
    @Implementation protected int jni_get_mtu() { return LibNet.getMtu(); }
    @Implementation protected void jni_done(long c) { LibNet.done(c); }
    @Implementation protected void jni_start(long c, int level) { LibNet.start(c, level); }
    @Implementation protected void jni_run(long c, int fd, boolean tun, int level, int net) { LibNet.run(c, fd, tun, level, net); }
    @Implementation protected void jni_stop(long c) { LibNet.stop(c); }
    @Implementation protected void jni_clear(long c) { LibNet.clear(c); }
}
