package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.krb5.EncryptionKey;

import java.util.Arrays;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.MessageProp;

/**
 * Abstract base of the RFC 4121 wrap tokens (KrbToken, WrapToken3): their
 * state, the start of their header, their checksum and the parse of a
 * received token. The header (RFC 4121 4.2.6.2) is token id 05 04, flags,
 * filler FF, EC (2 bytes), RRC (2 bytes) and the 8-byte sequence number.
 */
abstract class Krb5Token3 extends GssToken {

    private static final byte[] TOKEN_ID = {5, 4};

    /** 1: a token to wrap, 2: received bytes to unwrap, 3: an unwrapped message. */
    protected int tokenType;

    /** The flags byte at [0]; 02 is the sealed bit. */
    protected byte[] tokenFlags;

    protected MessageProp msgProp;

    protected int seqNumber;

    /** The side's role, true on the initiator's side: it picks the key usage (24 when wrapping with true, else 22). */
    protected boolean isInitiator;

    /**
     * @param flags  the flags byte at [0], or null: then the sealed bit as msgProp asks privacy
     */
    protected Krb5Token3(int tokenType, byte[] flags, MessageProp msgProp,
            int seqNumber, boolean isInitiator, EncryptionKey key) {
        this.tokenType = tokenType;
        this.tokenFlags = flags != null ? flags
                : new byte[] {msgProp.getPrivacy() ? TWO_BYTE_ARRAY[0] : ZERO_BYTE};
        this.msgProp = msgProp;
        this.seqNumber = seqNumber;
        this.isInitiator = isInitiator;
        this.key = key;
    }

    abstract byte[] getPayload() throws GSSException;

    /** The header's first 8 bytes: token id, flags, filler, EC and RRC of 0. */
    protected byte[] buildHeader() {
        return new byte[] {TOKEN_ID[0], TOKEN_ID[1], tokenFlags[0], MINUS_ONE_BYTE,
            ZERO_BYTE, ZERO_BYTE, ZERO_BYTE, ZERO_BYTE};
    }

    /**
     * The keyed checksum of the length bytes of data at offset followed by the
     * 16-byte header, whose EC and RRC count as 0 (RFC 4121 4.2.4).
     */
    protected byte[] computeChecksum(byte[] header, byte[] data, int offset,
            int length, int keyUsage, EncryptionKey key) throws GSSException {
        byte[] zeroed = header.clone();
        Arrays.fill(zeroed, 4, 8, ZERO_BYTE);
        return new ChecksumComputer(zeroed, Arrays.copyOfRange(data, offset, offset + length),
                key, true, keyUsage).compute();
    }

    /** Cuts a received token into its header and what follows it. */
    protected ParsedToken2 parseToken(byte[] token) throws GSSException {
        if (token.length < HEADER_LENGTH || token[0] != TOKEN_ID[0] || token[1] != TOKEN_ID[1]) {
            I18NException.throwGSSException(GSSException.DEFECTIVE_TOKEN, 0,
                    "Not an RFC 4121 wrap token");
        }
        return new ParsedToken2(Arrays.copyOf(token, HEADER_LENGTH),
                Arrays.copyOfRange(token, HEADER_LENGTH, token.length));
    }
}
