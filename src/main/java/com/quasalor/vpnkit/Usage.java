package com.quasalor.vpnkit;

/** Traffic counts that the native tunnel reports (accountUsage). The native layer fills it; the service reads none of it. */
public class Usage {
}
