package com.ibm.security.krb5.internal;

/**
 * AuthorizationData (RFC 4120 5.2.6): a sequence of entries.
 */
public class AuthorizationData {

    public final AuthorizationDataEntry[] entries;

    public AuthorizationData(AuthorizationDataEntry[] entries) {
        this.entries = entries.clone();
    }
}
