package com.ibm.security.krb5.internal;

/**
 * APOptions (RFC 4120 5.5.1): the options of an AP-REQ, by bit number (1
 * use-session-key, 2 mutual-required).
 */
public class APOptions extends KerberosFlags {

    public APOptions(boolean[] flags) {
        super(flags);
    }
}
