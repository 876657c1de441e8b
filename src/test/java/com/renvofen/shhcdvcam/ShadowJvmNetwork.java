package com.renvofen.shhcdvcam;

import android.net.Network;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowNetwork;

/**
 * Program A's host set-up (named by com/renvofen/shhcdvcam/robolectric.properties): a connection opened on a
 * network is the JVM's own (the host has no per-network sockets).
 */
@Implements(Network.class)
public class ShadowJvmNetwork extends ShadowNetwork {
    @Implementation protected URLConnection openConnection(URL url) throws IOException { return url.openConnection(); }
}
