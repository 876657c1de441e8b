package com.bririrex.app.sdk.service;

import com.bririrex.app.sdk.bz.connect.ConnectListener;
import com.bririrex.app.sdk.bz.connect.net.NetManager;

/** Reaching the internet while the phone is on a camera's access point. */
public class GatewayManager {
    public final Connector connector;

    public GatewayManager(NetManager net) { connector = new Connector(net); }

    public static class Connector {
        private final NetManager net;

        Connector(NetManager net) { this.net = net; }

        /** Leaves the camera's access point if needed, and tells the listener. */
        public void connect(final ConnectListener l) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    boolean ok = l.onPreConn(!net.isCycling(), true);
                    if (!ok) net.releaseApWifi();
                    l.onConnectResult(true, true);
                }
            }, "gateway_connect").start();
        }
    }
}
