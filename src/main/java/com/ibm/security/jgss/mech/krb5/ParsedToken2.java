package com.ibm.security.jgss.mech.krb5;

import java.util.Arrays;

/**
 * A received RFC 4121 wrap token: its 16-byte header and the bytes after it.
 */
class ParsedToken2 {

    private final byte[] header;
    private final byte[] data;

    ParsedToken2(byte[] header, byte[] data) {
        this.header = header;
        this.data = data;
    }

    byte[] getHeader() {
        return header;
    }

    /** The flags byte, at [0]. */
    byte[] getFlags() {
        return new byte[] {header[2]};
    }

    /** True when the sealed flag is set: the data is encrypted. */
    boolean isPrivate() {
        return (header[2] & GssToken.TWO_BYTE_ARRAY[0]) != 0;
    }

    /** EC: the length of the trailing checksum of a token that is not sealed. */
    int getChecksumLength() {
        return (header[4] & 0xff) << 8 | header[5] & 0xff;
    }

    /** The 8-byte sequence number field. */
    byte[] getSeqNumber() {
        return Arrays.copyOfRange(header, 8, 16);
    }

    /** What follows the header: the message and its checksum, or the cipher text. */
    byte[] getData() {
        return data;
    }
}
