/*
 * Stand-in for the maker's DER output stream, which cannot be had: it
 * writes ASN.1 DER values one after another.
 */
package com.ibm.security.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class DerOutputStream extends ByteArrayOutputStream {

    /** Writes a value of that tag over the content octets. */
    public void write(byte tag, byte[] content) {
        write(tag);
        int length = content.length;
        if (length < 0x80) {
            write(length);
        } else {
            int count = length > 0xffffff ? 4 : length > 0xffff ? 3 : length > 0xff ? 2 : 1;
            write(0x80 | count);
            for (int i = count - 1; i >= 0; i--) {
                write(length >>> (8 * i));
            }
        }
        write(content, 0, length);
    }

    /** Writes a value of that tag over what the other stream holds. */
    public void write(byte tag, DerOutputStream content) {
        write(tag, content.toByteArray());
    }

    public DerOutputStream putDerValue(DerValue value) {
        writeBytes(value.toByteArray());
        return this;
    }

    public DerOutputStream putInteger(BigInteger value) {
        write(DerValue.tag_Integer, value.toByteArray());
        return this;
    }

    public DerOutputStream putInteger(int value) {
        putInteger(BigInteger.valueOf(value));
        return this;
    }

    public DerOutputStream putEnumerated(BigInteger value) {
        write(DerValue.tag_Enumerated, value.toByteArray());
        return this;
    }

    public DerOutputStream putOID(ObjectIdentifier oid) throws IOException {
        writeBytes(oid.encode());
        return this;
    }

    public DerOutputStream putOctetString(byte[] octets) {
        write(DerValue.tag_OctetString, octets);
        return this;
    }

    public DerOutputStream putGeneralString(String s) {
        write(DerValue.tag_GeneralString, s.getBytes(StandardCharsets.UTF_8));
        return this;
    }

    /** Writes a GeneralizedTime of the form YYYYMMDDHHMMSSZ. */
    public DerOutputStream putGeneralizedTime(Date date) {
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss'Z'");
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        write(DerValue.tag_GeneralizedTime, format.format(date).getBytes(StandardCharsets.US_ASCII));
        return this;
    }

    /** Writes a BIT STRING, bit 0 first. */
    public DerOutputStream putUnalignedBitString(boolean[] bits) {
        byte[] bytes = new byte[1 + (bits.length + 7) / 8];
        bytes[0] = (byte) ((8 - bits.length % 8) % 8);
        for (int i = 0; i < bits.length; i++) {
            if (bits[i]) {
                bytes[1 + i / 8] |= (byte) (0x80 >> (i % 8));
            }
        }
        write(DerValue.tag_BitString, bytes);
        return this;
    }

    /** Writes the encoded value under the explicit context tag [n]. */
    public DerOutputStream putExplicit(int n, byte[] encoded) {
        write(DerValue.createTag(DerValue.TAG_CONTEXT, true, (byte) n), encoded);
        return this;
    }

    public DerOutputStream putExplicit(int n, DerOutputStream encoded) {
        return putExplicit(n, encoded.toByteArray());
    }

    /** Writes what the other stream holds under the tag [APPLICATION n]. */
    public DerOutputStream putApplication(int n, DerOutputStream content) {
        write(DerValue.createTag(DerValue.TAG_APPLICATION, true, (byte) n), content);
        return this;
    }

    /** Writes a SEQUENCE of the values that the other stream holds. */
    public DerOutputStream putSequence(DerOutputStream elements) {
        write(DerValue.tag_Sequence, elements);
        return this;
    }

    /** Writes a SEQUENCE of the values. */
    public DerOutputStream putSequence(DerValue[] values) {
        DerOutputStream seq = new DerOutputStream();
        for (DerValue v : values) {
            seq.putDerValue(v);
        }
        write(DerValue.tag_Sequence, seq);
        return this;
    }
}
