/*
 * Base for wrap-style tokens whose 16-byte header is two id bytes, one flag byte, five filler
 * bytes and an eight-byte encoded sequence number. The static create factories pick a concrete
 * subclass from the key's encryption type, one for byte-array input and one for stream input. The
 * constructors validate the token type, key and message properties and store them for subclasses.
 * Subclasses build headers with buildHeader or writeHeader, split received tokens with parseToken,
 * and implement process and getPayload; checksums go through computeChecksum, which adds debug
 * tracing.
 */
package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.jgss.Debug;
import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.krb5.EncryptionKey;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Arrays;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.MessageProp;

abstract class Krb5Token2 extends GssToken {
    /**
     * Two-byte identifier that starts every header; parseToken rejects a token whose first two
     * bytes differ from it.
     */
    protected static final byte[] tokenId;
    /**
     * Single flag byte written after the id; replaced by the caller's flags when they are
     * non-null, and by the received byte in parseToken.
     */
    protected byte[] flags = new byte[] { 0 };
    /**
     * Five 0xFF bytes placed between the flag byte and the sequence number; parseToken skips them
     * without checking their values.
     */
    protected static final byte[] filler;
    protected int sequenceNumber;
    protected MessageProp msgProp;
    protected boolean confidential = true;
    /**
     * Only handed out for token type 3, and null unless the eight-argument constructor supplied
     * it.
     */
    protected byte[] checksum = null;
    protected byte[] tokenHeader = null;
    protected int tokenType;
    /**
     * Message keys used by the error reports and debug output below, filled by the static block.
     */
    private static final String[] strings;

    static {
        // XOR-decodes the string table
        String[] encoded = {"", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", ""};
        String[] decoded = new String[17];
        for (int index = 0; index < encoded.length; index++) {
            char[] chars = encoded[index].toCharArray();
            int pos = 0;
            if (chars.length > 0) do {
                int mask;
                switch (pos % 5) {
                case 0:
                    mask = 9;
                    break;
                case 1:
                    mask = 127;
                    break;
                case 2:
                    mask = 109;
                    break;
                case 3:
                    mask = 14;
                    break;
                default:
                    mask = 34;
                    break;
                }
                chars[pos] = (char) (chars[pos] ^ mask);
                pos++;
            } while (pos < chars.length);
            decoded[index] = new String(chars).intern();
        }
        strings = decoded;
        tokenId = new byte[]{4, 4};
        filler = new byte[]{(byte)255, (byte)255, (byte)255, (byte)255, (byte)255};
    }

    /**
     * Chooses the byte-array implementation by the key's encryption type: 17 and 18 map to
     * separate classes, and any other type is reported as BAD_QOP with the type as the message
     * argument. The key must be non-null here, because its type is read before the constructor's
     * null check runs.
     */
    static Krb5Token2 create(int tokenType, byte[] token, int offset, int length, MessageProp msgProp, int sequenceNumber, boolean confidential, EncryptionKey key, byte[] flags) throws GSSException {
        int eType = key.getEType();
        switch(eType) {
        case 17:
            return new KrbWrapToken(tokenType, token, offset, length, msgProp, sequenceNumber, confidential, key, flags);
        case 18:
            return new KerberosWrapToken(tokenType, token, offset, length, msgProp, sequenceNumber, confidential, key, flags);
        default:
            I18NException.throwGSSException(GSSException.BAD_QOP, 0, strings[5], new Integer[]{new Integer(eType)});
            return null;
        }
    }

    /**
     * Stream counterpart of the factory above, with the same type-to-class mapping and the same
     * BAD_QOP report for other types.
     */
    static Krb5Token2 create(int tokenType, InputStream stream, MessageProp msgProp, int sequenceNumber, boolean confidential, EncryptionKey key, byte[] flags) throws GSSException {
        int eType = key.getEType();
        switch(eType) {
        case 17:
            return new KrbWrapTokenStream(tokenType, stream, msgProp, sequenceNumber, confidential, key, flags);
        case 18:
            return new StreamWrapToken(tokenType, stream, msgProp, sequenceNumber, confidential, key, flags);
        default:
            I18NException.throwGSSException(GSSException.BAD_QOP, 0, strings[13], new Integer[]{new Integer(eType)});
            return null;
        }
    }

    /**
     * Accepts token types 1, 2 and 3 only, then requires a key and message properties; a null
     * flags array leaves the default single zero byte in place.
     */
    protected Krb5Token2(int tokenType, MessageProp msgProp, int sequenceNumber, boolean confidential, EncryptionKey key, byte[] flags) throws GSSException {
        if (tokenType != 1 && tokenType != 2 && tokenType != 3) {
            I18NException.throwGSSException(GSSException.FAILURE, 0, strings[16], new Integer[]{new Integer(tokenType)});
        } else {
            this.tokenType = tokenType;
        }

        try {
            if (key == null) {
                I18NException.throwGSSException(GSSException.FAILURE, 0, strings[14]);
            }
        } catch (GSSException e) {
            throw e;
        }

        try {
            if (msgProp == null) {
                I18NException.throwGSSException(GSSException.BAD_QOP, 0, strings[15]);
            }
        } catch (GSSException e) {
            throw e;
        }

        this.msgProp = msgProp;
        this.sequenceNumber = sequenceNumber;
        this.confidential = confidential;
        // key is not declared in this class; buildHeader and parseToken both read it.
        this.key = key;
        if (flags != null) {
            this.flags = flags;
        }
    }

    /**
     * Adds the checksum and header that getChecksum and getTokenHeader return for type 3 tokens.
     */
    protected Krb5Token2(int tokenType, MessageProp msgProp, int sequenceNumber, boolean confidential, EncryptionKey key, byte[] checksum, byte[] tokenHeader, byte[] flags) throws GSSException {
        this(tokenType, msgProp, sequenceNumber, confidential, key, flags);
        this.checksum = checksum;
        this.tokenHeader = tokenHeader;
    }

    /**
     * Lays out the id at offsets 0 and 1, the flag byte at 2, the filler at 3 to 7 and the
     * sequence number from 8. This fills the 16 bytes exactly when flags holds one byte and the
     * encoder yields eight bytes.
     */
    protected byte[] buildHeader() throws GSSException {
        int offset = 0;
        byte[] header = new byte[16];
        System.arraycopy(tokenId, 0, header, offset, tokenId.length);
        offset += tokenId.length;
        System.arraycopy(this.flags, 0, header, offset, this.flags.length);
        offset += this.flags.length;
        System.arraycopy(filler, 0, header, offset, filler.length);
        offset += filler.length;
        // The sequence number is encoded with the key and the confidential flag rather than copied
        // in raw.
        byte[] seqBytes = new Krb5TokenCrypto().encodeSeqNumber(this.sequenceNumber, this.confidential, this.key);
        System.arraycopy(seqBytes, 0, header, offset, seqBytes.length);
        offset += seqBytes.length;
        return header;
    }

    /**
     * Appends the 16-byte header to the caller's stream; a null stream is reported as an illegal
     * argument before any header is built.
     */
    protected void writeHeader(ByteArrayOutputStream stream) throws GSSException {
        if (stream == null) {
            I18NException.throwIllegalArgumentException(strings[3]);
        }

        byte[] header = this.buildHeader();
        stream.write(header, 0, header.length);
    }

    /**
     * Splits a received token into its 16-byte header, the eight sequence bytes at offsets 8 to
     * 15, and the checksum that follows them. The received flag byte also replaces this.flags.
     */
    protected TokenParts parseToken(byte[] token) throws Exception {
        byte[] header = new byte[16];
        // A token shorter than 16 bytes makes this copy throw IndexOutOfBoundsException before the
        // id check runs.
        System.arraycopy(token, 0, header, 0, 16);
        int offset = 0;
        byte[] id = new byte[tokenId.length];

        try {
            System.arraycopy(token, offset, id, 0, tokenId.length);
            if (!Arrays.equals(id, tokenId)) {
                I18NException.throwGSSException(GSSException.DEFECTIVE_TOKEN, 0, strings[0]);
            }
        } catch (Exception e) {
            throw e;
        }

        offset += tokenId.length;
        byte[] flags = new byte[1];
        System.arraycopy(token, offset, flags, 0, 1);
        offset++;
        this.flags = flags;
        // The filler bytes are skipped unread, which leaves offset at 8 for the sequence copy.
        offset += filler.length;
        byte[] sequence = new byte[8];
        System.arraycopy(token, offset, sequence, 0, 8);
        offset += 8;
        int eType = this.key.getEType();
        int checksumLength;
        // Types 17 and 18 use a 12-byte checksum and any other type uses 8. For type 18 the token
        // must therefore hold at least 16 + 12 = 28 bytes.
        if (eType == 17) {
            checksumLength = 12;
        } else if (eType == 18) {
            checksumLength = 12;
        } else {
            checksumLength = 8;
        }

        try {
            if (offset + checksumLength > token.length) {
                I18NException.throwGSSException(GSSException.FAILURE, 0, strings[1]);
            }
        } catch (Exception e) {
            throw e;
        }

        byte[] checksumBytes = new byte[checksumLength];
        System.arraycopy(token, offset, checksumBytes, 0, checksumLength);
        offset += checksumLength;
        return new TokenParts(eType, header, sequence, checksumBytes, this.flags);
    }

    /**
     * Only type 3 tokens expose a checksum; any other type is reported as UNAVAILABLE with the
     * type as the message argument.
     */
    byte[] getChecksum() throws GSSException {
        if (this.tokenType == 3) {
            return this.checksum;
        }

        I18NException.throwGSSException(GSSException.UNAVAILABLE, 0, strings[2], new Integer[]{new Integer(this.tokenType)});
        return null;
    }

    int getSequenceNumber() {
        return this.sequenceNumber;
    }

    MessageProp getMessageProp() {
        return this.msgProp;
    }

    /**
     * Same type 3 rule as getChecksum, applied to the stored header.
     */
    byte[] getTokenHeader() throws GSSException {
        if (this.tokenType == 3) {
            return this.tokenHeader;
        }

        I18NException.throwGSSException(GSSException.UNAVAILABLE, 0, strings[4], new Integer[]{new Integer(this.tokenType)});
        return null;
    }

    abstract void process(byte[] data, int offset, int length) throws GSSException;

    abstract byte[] getPayload() throws GSSException;

    /**
     * Single entry point for subclasses; all checksum work is routed through computeAndTrace.
     */
    protected byte[] computeChecksum(byte[] header, byte[] data, EncryptionKey key, int keyUsage, boolean confidential) throws GSSException {
        return this.computeAndTrace(header, data, key, keyUsage, confidential);
    }

    /**
     * Builds a ChecksumComputer from the header, data, key, confidential flag and key usage. When
     * unmarshal debugging is on, it logs the thread name, the header, the data, the result and the
     * key usage, in that order.
     */
    protected byte[] computeAndTrace(byte[] header, byte[] data, EncryptionKey key, int keyUsage, boolean confidential) throws GSSException {
        ChecksumComputer computer = new ChecksumComputer(header, data, key, confidential, keyUsage);
        byte[] result = computer.compute();

        if (debug.on(Debug.OPTS_CAT_UNMARSHAL)) {
            debug.out(Debug.OPTS_CAT_UNMARSHAL, strings[8] + Thread.currentThread().getName() + strings[12]);
            debug.out(Debug.OPTS_CAT_UNMARSHAL, strings[6]);
            debug.out(Debug.OPTS_CAT_UNMARSHAL, header);
            debug.out(Debug.OPTS_CAT_UNMARSHAL, strings[10]);
            debug.out(Debug.OPTS_CAT_UNMARSHAL, data);
            debug.out(Debug.OPTS_CAT_UNMARSHAL, strings[7]);
            debug.out(Debug.OPTS_CAT_UNMARSHAL, result);
            debug.out(Debug.OPTS_CAT_UNMARSHAL, strings[9] + keyUsage);
        }
        return result;
    }
}
