package com.ibm.security.krb5;

import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;

import java.io.IOException;

/**
 * Checksum (RFC 4120 5.2.9): a checksum type and its octets.
 */
public class Checksum {

    public final int cksumType;
    public final byte[] checksum;

    public Checksum(byte[] checksum, int cksumType) {
        this.checksum = checksum;
        this.cksumType = cksumType;
    }

    public Checksum(DerValue encoding) throws IOException {
        int type = 0;
        byte[] bytes = null;
        for (DerValue field : new DerInputStream(encoding.toByteArray()).getSequence(2)) {
            if (field.isContextSpecific((byte) 0)) {
                type = field.getData().getInteger();
            } else if (field.isContextSpecific((byte) 1)) {
                bytes = field.getData().getOctetString();
            }
        }
        cksumType = type;
        checksum = bytes;
    }

    public byte[] asn1Encode() {
        return new DerOutputStream().putSequence(new DerOutputStream()
                .putExplicit(0, new DerOutputStream().putInteger(cksumType))
                .putExplicit(1, new DerOutputStream().putOctetString(checksum)))
                .toByteArray();
    }
}
