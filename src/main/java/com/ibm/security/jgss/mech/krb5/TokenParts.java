package com.ibm.security.jgss.mech.krb5;

/**
 * The fields of a received RFC 4121 MIC token, as Krb5Token2.parseToken
 * cuts them out.
 */
class TokenParts {

    private final byte[] header;
    private final byte[] sequence;
    private final byte[] checksum;
    private final byte[] flags;

    /**
     * @param eType  the etype of the key the token was read with
     * @param header  the 16-byte token header that the checksum covers
     * @param sequence  the 8-byte sequence number field
     * @param checksum  the checksum that follows the header
     * @param flags  the flags byte
     */
    TokenParts(int eType, byte[] header, byte[] sequence, byte[] checksum, byte[] flags) {
        this.header = header;
        this.sequence = sequence;
        this.checksum = checksum;
        this.flags = flags;
    }

    /** The sequence number field. */
    byte[] getSequence() {
        return sequence;
    }

    /** The received checksum. */
    byte[] getChecksum() {
        return checksum;
    }

    /** The token header, which the checksum covers after the message. */
    byte[] getHeader() {
        return header;
    }

    /** The flags byte. */
    byte[] getFlags() {
        return flags;
    }
}
