package com.quasalor.vpnkit;

/** A packet that the native tunnel asks about (isAddressAllowed). The native layer fills it; the service reads none of it. */
public class Packet {
}
