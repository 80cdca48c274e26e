/*
 * Stand-in for the maker's DER value, which cannot be had: one ASN.1 DER
 * tag-length-value, with the members that the library calls.
 */
package com.ibm.security.util;

import java.io.IOException;

public class DerValue {

    public static final byte tag_Integer = 0x02;
    public static final byte tag_BitString = 0x03;
    public static final byte tag_OctetString = 0x04;
    public static final byte tag_ObjectId = 0x06;
    public static final byte tag_Enumerated = 0x0A;
    public static final byte tag_GeneralizedTime = 0x18;
    public static final byte tag_GeneralString = 0x1B;
    public static final byte tag_Sequence = 0x30;

    public static final byte TAG_APPLICATION = (byte) 0x40;
    public static final byte TAG_CONTEXT = (byte) 0x80;

    private final byte tag;
    private final byte[] content;

    /** A value of the given tag over the given content octets. */
    public DerValue(byte tag, byte[] content) {
        this.tag = tag;
        this.content = content.clone();
    }

    /** Parses one whole value; bytes after it are an error. */
    public DerValue(byte[] encoding) throws IOException {
        DerInputStream in = new DerInputStream(encoding);
        DerValue v = in.getDerValue();
        if (in.available() != 0) {
            throw new IOException("Extra data after DER value");
        }
        this.tag = v.tag;
        this.content = v.content;
    }

    /** The tag byte for a class (TAG_CONTEXT, ...), a form (true: constructed) and a number below 31. */
    public static byte createTag(byte tagClass, boolean constructed, byte number) {
        return (byte) (tagClass | (constructed ? 0x20 : 0) | number);
    }

    public byte getTag() {
        return tag;
    }

    /** True for a context-specific tag of that number, [n]. */
    public boolean isContextSpecific(byte number) {
        return (tag & 0xC0) == 0x80 && (tag & 0x1F) == number;
    }

    /** True for an application tag of that number, [APPLICATION n]. */
    public boolean isApplication(byte number) {
        return (tag & 0xC0) == 0x40 && (tag & 0x1F) == number;
    }

    /** The content octets as a stream of the values they hold. */
    public DerInputStream getData() {
        return new DerInputStream(content);
    }

    /** The whole encoding: tag, length and content. */
    public byte[] toByteArray() {
        DerOutputStream out = new DerOutputStream();
        out.write(tag, content);
        return out.toByteArray();
    }
}
