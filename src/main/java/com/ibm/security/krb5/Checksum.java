/*
 * A checksum type paired with its octets, DER-encoded as a SEQUENCE of two explicitly tagged
 * fields: [0] the type and [1] the octets.
 */
package com.ibm.security.krb5;

import com.ibm.security.util.DerOutputStream;

/**
 * Checksum (RFC 4120 5.2.9): a checksum type and its octets.
 */
public class Checksum {

    public final int cksumType;
    public final byte[] checksum;

    /**
     * The array is stored as given, not copied, so later changes by the caller show up in the
     * public field and in the encoding.
     */
    public Checksum(byte[] checksum, int cksumType) {
        this.checksum = checksum;
        this.cksumType = cksumType;
    }

    public byte[] asn1Encode() {
        return new DerOutputStream().putSequence(new DerOutputStream()
                .putExplicit(0, new DerOutputStream().putInteger(cksumType))
                .putExplicit(1, new DerOutputStream().putOctetString(checksum)))
                .toByteArray();
    }
}
