/*
 * Pairs a remote address and port; they stay null and 0 unless the constructor sets them.
 */
package com.quasalor.vpnkit;

public class Allowed {
    public String raddr = null;
    public int rport = 0;

    public Allowed() {
    }

    public Allowed(String raddr, int rport) {
        this.raddr = raddr;
        this.rport = rport;
    }
}
