package com.ibm.security.krb5.internal;

/**
 * An element of AuthorizationData (RFC 4120 5.2.6): its type and data.
 */
public class AuthorizationDataEntry {

    public final int adType;
    public final byte[] adData;

    public AuthorizationDataEntry(int adType, byte[] adData) {
        this.adType = adType;
        this.adData = adData;
    }
}
