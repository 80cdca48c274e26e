package com.ibm.security.krb5.internal;

import com.ibm.security.util.DerOutputStream;

import java.util.Arrays;

/**
 * KerberosFlags (RFC 4120 5.2.8): a BIT STRING of at least 32 bits, bit 0
 * first; the base of KDCOptions, TicketFlags and APOptions.
 */
public class KerberosFlags {

    protected final boolean[] bits;

    protected KerberosFlags() {
        bits = new boolean[32];
    }

    protected KerberosFlags(boolean[] flags) {
        bits = Arrays.copyOf(flags, Math.max(32, flags.length));
    }

    public boolean get(int bit) {
        return bit < bits.length && bits[bit];
    }

    public void set(int bit, boolean value) {
        bits[bit] = value;
    }

    public boolean[] toBooleanArray() {
        return bits.clone();
    }

    public byte[] asn1Encode() {
        return new DerOutputStream().putUnalignedBitString(bits).toByteArray();
    }
}
