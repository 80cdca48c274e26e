package com.ibm.security.jgss;

/**
 * Settings of the GSS-API mechanisms, read from system properties at
 * each call.
 */
public class GSSUtil {

    /**
     * True when the system property com.ibm.security.jgss.useMSInterop is
     * "true": SPNEGO then writes and reads mechListMIC as Microsoft's
     * implementations do.
     */
    public static boolean useMSInterop() {
        return Boolean.getBoolean("com.ibm.security.jgss.useMSInterop");
    }

    /**
     * True when the system property com.ibm.security.jgss.is2478Behavior is
     * "true": the RC4-HMAC wrap token then takes its sequence field from the
     * keyed checksum, the older behaviour.
     */
    public static boolean is2478Behavior() {
        return Boolean.getBoolean("com.ibm.security.jgss.is2478Behavior");
    }
}
