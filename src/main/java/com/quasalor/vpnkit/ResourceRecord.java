package com.quasalor.vpnkit;

/** A DNS answer that the native tunnel reports (dnsResolved). The native layer fills it; the service reads none of it. */
public class ResourceRecord {
}
