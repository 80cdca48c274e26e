/*
 * Stand-in for the maker's DER input stream, which cannot be had: it reads
 * ASN.1 DER values one after another from a byte array.
 */
package com.ibm.security.util;

import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

/**
 * Reads DER values in order from a byte array, moving one cursor. Each typed getter reads one
 * value through getDerValue and throws IOException if the tag differs. Multi-byte tags, indefinite
 * lengths, lengths of more than four bytes and lengths past the end of the data are all rejected.
 */
public class DerInputStream {

    private final byte[] data;
    private int pos;

    public DerInputStream(byte[] data) {
        this.data = data;
    }

    /** Bytes not read yet. */
    public int available() {
        return data.length - pos;
    }

    /** Reads the next value: tag, definite length and content. */
    public DerValue getDerValue() throws IOException {
        if (available() < 2) {
            throw new IOException("Truncated DER value");
        }
        byte tag = data[pos++];
        if ((tag & 0x1F) == 0x1F) {
            throw new IOException("Multi-byte DER tags are not supported");
        }
        int length = data[pos++] & 0xff;
        if (length > 0x80) {
            int count = length - 0x80;
            if (count > 4 || available() < count) {
                throw new IOException("Bad DER length");
            }
            length = 0;
            for (int i = 0; i < count; i++) {
                length = (length << 8) | (data[pos++] & 0xff);
            }
        } else if (length == 0x80) {
            throw new IOException("Indefinite DER length");
        }
        if (length < 0 || length > available()) {
            throw new IOException("DER length past the end of data");
        }
        byte[] content = Arrays.copyOfRange(data, pos, pos + length);
        pos += length;
        return new DerValue(tag, content);
    }

    private byte[] content(byte expectedTag) throws IOException {
        DerValue v = getDerValue();
        if (v.getTag() != expectedTag) {
            throw new IOException("DER tag " + v.getTag() + " where " + expectedTag + " was expected");
        }
        return v.getData().data;
    }

    /** Reads a SEQUENCE and returns its elements; startLen is a hint of their number. */
    public DerValue[] getSequence(int startLen) throws IOException {
        DerInputStream in = new DerInputStream(content(DerValue.tag_Sequence));
        List<DerValue> values = new ArrayList<>(startLen);
        while (in.available() > 0) {
            values.add(in.getDerValue());
        }
        return values.toArray(new DerValue[0]);
    }

    public BigInteger getBigInteger() throws IOException {
        return new BigInteger(content(DerValue.tag_Integer));
    }

    public int getInteger() throws IOException {
        return getBigInteger().intValue();
    }

    public BigInteger getEnumerated() throws IOException {
        return new BigInteger(content(DerValue.tag_Enumerated));
    }

    public ObjectIdentifier getOID() throws IOException {
        DerValue v = getDerValue();
        if (v.getTag() != DerValue.tag_ObjectId) {
            throw new IOException("DER tag " + v.getTag() + " is no OBJECT IDENTIFIER");
        }
        return new ObjectIdentifier(v.toByteArray());
    }

    public byte[] getOctetString() throws IOException {
        return content(DerValue.tag_OctetString);
    }

    public String getGeneralString() throws IOException {
        return new String(content(DerValue.tag_GeneralString), StandardCharsets.UTF_8);
    }

    /** Reads a GeneralizedTime of the form YYYYMMDDHHMMSSZ. */
    public Date getGeneralizedTime() throws IOException {
        String s = new String(content(DerValue.tag_GeneralizedTime), StandardCharsets.US_ASCII);
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss'Z'");
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        format.setLenient(false);
        try {
            return format.parse(s);
        } catch (ParseException e) {
            throw new IOException("Bad GeneralizedTime " + s, e);
        }
    }

    /** Reads a BIT STRING, bit 0 first. */
    public boolean[] getUnalignedBitString() throws IOException {
        byte[] bytes = content(DerValue.tag_BitString);
        if (bytes.length == 0 || bytes[0] < 0 || bytes[0] > 7) {
            throw new IOException("Bad BIT STRING");
        }
        boolean[] bits = new boolean[(bytes.length - 1) * 8 - bytes[0]];
        for (int i = 0; i < bits.length; i++) {
            bits[i] = (bytes[1 + i / 8] & (0x80 >> (i % 8))) != 0;
        }
        return bits;
    }
}
