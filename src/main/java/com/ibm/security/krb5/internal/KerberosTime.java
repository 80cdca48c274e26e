package com.ibm.security.krb5.internal;

import com.ibm.security.util.DerOutputStream;

import java.util.Date;

/**
 * A KerberosTime (RFC 4120 5.2.3): a GeneralizedTime in whole seconds;
 * the milliseconds are kept where a time is made locally.
 */
public class KerberosTime {

    private final long time;

    /** From milliseconds since the epoch. */
    public KerberosTime(long time) {
        this.time = time;
    }

    public static KerberosTime now() {
        return new KerberosTime(System.currentTimeMillis());
    }

    public long getTime() {
        return time;
    }

    public Date toDate() {
        return new Date(time);
    }

    /** The microseconds within the second. */
    public int getMicroSeconds() {
        return (int) (time % 1000L) * 1000;
    }

    public byte[] asn1Encode() {
        return new DerOutputStream().putGeneralizedTime(new Date(time)).toByteArray();
    }
}
