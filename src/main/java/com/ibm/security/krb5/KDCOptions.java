package com.ibm.security.krb5;

import com.ibm.security.krb5.internal.KerberosFlags;

/**
 * KDCOptions (RFC 4120 5.4.1): the options of a KDC request, by bit
 * number (2 forwarded, 4 proxy, 6 postdated, 8 renewable, 28
 * enc-tkt-in-skey, 30 renew, 31 validate, ...).
 */
public class KDCOptions extends KerberosFlags {

    /** No option set. */
    public KDCOptions() {
        super();
    }
}
