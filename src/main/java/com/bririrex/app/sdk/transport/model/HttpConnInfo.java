package com.bririrex.app.sdk.transport.model;

/** An HTTP camera: scheme://host:port, commands under pathPrefix. */
public class HttpConnInfo extends ConnInfo {
    public String scheme = "http";
    public String host;
    public String pathPrefix = "/cgi-bin/cmd?name=";
    /** The camera settings profile the connection was made with. */
    public String configValue;
}
