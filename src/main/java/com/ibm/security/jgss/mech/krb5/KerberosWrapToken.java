/*
 * Builds, unwraps and checks Kerberos wrap tokens, with the integer tokenType choosing the role.
 * Type 1 is an outgoing token: wrap emits a header followed by a checksum computed over that
 * header and the stored bytes. Type 2 is a received token: unwrap splits it, decodes its sequence
 * number and returns a new type 3 token that carries the received checksum, header and flags. Type
 * 3 exposes its payload and uses process to recompute the checksum over given data and compare it
 * with the received one. Each role-specific method first checks tokenType and raises a
 * GSSException on a mismatch.
 */
package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.jgss.Debug;
import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.krb5.EncryptionKey;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.MessageProp;

class KerberosWrapToken extends Krb5Token2 {
    
    /**
     * Number of token bytes to use; set by parse from its argument.
     */
    private int length;

    /**
     * Start of the token within tokenBytes; parse resets it to 0 whenever it copies a slice.
     */
    private int offset;

    /**
     * Filled only for type 3 tokens, as a separate copy of the whole stored token.
     */
    private byte[] payload = null;


    /**
     * Is the caller's own array when parse receives offset 0 and a length equal to the array
     * length, and a private copy otherwise.
     */
    private byte[] tokenBytes;

    protected KerberosWrapToken(int tokenType, MessageProp prop, int sequenceNumber,
        boolean confidential, EncryptionKey subKey, byte[] flags)
    throws GSSException {
        super(tokenType, prop, sequenceNumber, confidential, subKey, flags);
    }
    
    protected KerberosWrapToken(int tokenType, byte[] token, int offset,
        int length, MessageProp prop, int sequenceNumber, boolean confidential,
        EncryptionKey subKey, byte[] flags)
    throws GSSException {
        super(tokenType, prop, sequenceNumber, confidential, subKey, flags);
        parse(token, offset, length, flags);
    }

    /**
     * Used by unwrapData so that the resulting type 3 token keeps the checksum and header taken
     * from the received token.
     */
    private KerberosWrapToken(int tokenType, byte[] token, int offset,
        int length,
        MessageProp prop, int sequenceNumber, boolean confidential, EncryptionKey subKey,
        byte[] checksum, byte[] tokenHeader, byte[] flags)
    throws GSSException {
        super(tokenType, prop, sequenceNumber, confidential, subKey, checksum, tokenHeader,
            flags);
        parse(token, offset, length, flags);
    }

    private void parse(byte[] token, int offset, int length, byte[] flags)
    throws GSSException {

        if (token == null) {
            I18NException.throwGSSException(GSSException.FAILURE, 0,
                messages[1]);
        }

        tokenBytes = token;
        this.offset = offset;
        this.length = length;

        // Only a sub-range needs copying; for example, a 10-byte array with offset 2 and length 8
        // becomes an 8-byte copy with offset 0, while length 9 fails because only 8 bytes remain.
        if ((offset != 0) || (tokenBytes.length - offset != length)) {
            if (tokenBytes.length - offset < length) {
                Integer args[] = { new Integer(tokenBytes.length),
                    new Integer(offset), new Integer(length) };
                I18NException.throwGSSException(GSSException.FAILURE, 0,
                    messages[0], args);
            }
            byte[] tmpTokenBytes = new byte[length];
            System.arraycopy(tokenBytes, offset, tmpTokenBytes, 0, length);
            tokenBytes = tmpTokenBytes;
            this.offset = 0;
        }

        // A null argument keeps whatever flags the superclass constructor stored.
        if (flags != null) {
            this.flags = flags;
        }

        // The payload copy keeps the payload independent of later changes to tokenBytes or to the
        // caller's array.
        if (tokenType == 3) {
            payload = new byte[this.length];
            System.arraycopy(tokenBytes, this.offset, payload, 0, this.length);
        }
    }

    @Override
    byte[] wrap() throws GSSException {
        if (tokenType != 1) {
            Integer args[] = { new Integer(tokenType) };
            I18NException.throwGSSException(GSSException.UNAVAILABLE, 0,
                messages[13], args);
        }

        try {
            if (debug.on(Debug.OPTS_CAT_MARSHAL)) {
                debug.out(Debug.OPTS_CAT_MARSHAL, messages[16] + length + messages[17] +
                    offset + messages[14]);
                debug.out(Debug.OPTS_CAT_MARSHAL, tokenBytes);
            }

            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            byte[] header = buildHeader();
            bos.write(header);

            // Key usage is 25 for confidential tokens and 23 otherwise; process uses the opposite
            // pairing when it checks.
            int keyUsage = confidential ? 25 : 23;
            // The output holds only the header and then the checksum over header plus tokenBytes;
            // the data bytes themselves are not written.
            bos.write(computeChecksum(header, tokenBytes, key, keyUsage, true));
            return bos.toByteArray();
        } catch (GSSException e) {
            throw e;
        } catch (Exception e) {
            I18NException.throwGSSException(GSSException.FAILURE,
                0, messages[15], new String[] { e.toString() });
        }
        return null;
    }

    @Override
    GssToken unwrap() throws GSSException { 
        if (tokenType != 2) {
            Integer args[] = { new Integer(tokenType) };
            I18NException.throwGSSException(GSSException.FAILURE, 0, 
                messages[19], args);
        }
        
        if (debug.on(Debug.OPTS_CAT_UNMARSHAL)) {
            debug.out(Debug.OPTS_CAT_UNMARSHAL, messages[18]);
            debug.out(Debug.OPTS_CAT_UNMARSHAL, tokenBytes);
        }
   
        return unwrapData(tokenBytes);
    }
 
    /**
     * Also called with bytes read from a stream, so it takes the token as an argument instead of
     * reading tokenBytes.
     */
    protected GssToken unwrapData(byte[] token) throws GSSException {
        try {
            TokenParts parts = parseToken(token);
            Krb5TokenCrypto crypto = new Krb5TokenCrypto();
            // The sequence number is decoded with the confidentiality setting and key of this
            // token.
            int seqNumber = crypto.decodeSeqNumber(parts.getSequence(), confidential, key);
            MessageProp prop = new MessageProp(false);
            // Passing offset 0 and the full length means parse keeps this array without copying
            // and the payload covers the whole token.
            return new KerberosWrapToken(3, token, 0, token.length, prop,
                seqNumber, confidential, key, parts.getChecksum(),
                parts.getHeader(), parts.getFlags());
        } catch (GSSException e) {
            throw e;
        } catch (Exception e) {
            I18NException.throwGSSException(GSSException.FAILURE, 0,
                messages[12], new String[] { e.toString() });
        }
        return null;
    }
    
    @Override
    void process(byte[] token, int offset, int length) throws GSSException {

        if (tokenType != 3) {
            Integer args[] = { new Integer(tokenType) };
            I18NException.throwGSSException(GSSException.UNAVAILABLE, 0, 
                messages[9], args);
        }

        // Copies only the requested slice; an offset or length outside token makes arraycopy
        // throw.
        byte[] data = new byte[length];
        System.arraycopy(token, offset, data, 0, length);

        int keyUsage = confidential ? 23 : 25;
        // The expected checksum combines the header kept from the received token with the caller's
        // data.
        byte[] expectedChecksum = computeChecksum(tokenHeader, data, key,
            keyUsage, true);
        if (debug.on(Debug.OPTS_CAT_UNMARSHAL)) {
            debug.out(Debug.OPTS_CAT_UNMARSHAL, messages[3] + Thread.currentThread().getName()
                + messages[2]);
            debug.out(Debug.OPTS_CAT_UNMARSHAL, messages[10]);
            debug.out(Debug.OPTS_CAT_UNMARSHAL, expectedChecksum);
            debug.out(Debug.OPTS_CAT_UNMARSHAL, messages[5]);
            debug.out(Debug.OPTS_CAT_UNMARSHAL, data);
            debug.out(Debug.OPTS_CAT_UNMARSHAL, messages[7]);
            debug.out(Debug.OPTS_CAT_UNMARSHAL, Integer.toString(key.getEType()));
            debug.out(Debug.OPTS_CAT_UNMARSHAL, messages[6] + keyUsage);
        }

        // Arrays.equals also reports equality when both arrays are null.
        if (!Arrays.equals(expectedChecksum, checksum)) {
            if (debug.on(Debug.OPTS_CAT_UNMARSHAL)) {
                debug.out(Debug.OPTS_CAT_UNMARSHAL, messages[8]);
                debug.out(Debug.OPTS_CAT_UNMARSHAL, checksum);
                debug.out(Debug.OPTS_CAT_UNMARSHAL, expectedChecksum);
            }
            I18NException.throwGSSException(GSSException.BAD_MIC, 0, 
                messages[4]);
        }
    }

    @Override
    byte[] getPayload() throws GSSException {
        // Other token types have no payload and get an UNAVAILABLE error.
        if (tokenType == 3) {
            return payload;
        }
        Integer args[] = { new Integer(tokenType) };
        I18NException.throwGSSException(GSSException.UNAVAILABLE, 0, 
            messages[11], args);
        return null;
    }

    // Restores a message string that is stored in scrambled form.
    private static String decode(String text) {
        char[] chars = text.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int mask;
            // The mask cycles through five values by character position; XOR is its own inverse,
            // so decoding twice gives back the input.
            switch (i % 5) {
            case 0:
                mask = 126;
                break;
            case 1:
                mask = 7;
                break;
            case 2:
                mask = 5;
                break;
            case 3:
                mask = 67;
                break;
            default:
                mask = 30;
                break;
            }
            chars[i] = (char) (chars[i] ^ mask);
        }
        // Interning returns the pooled instance for equal text.
        return new String(chars).intern();
    }
    
    /**
     * Filled once at class load by the static block; indexes match the error and debug calls
     * above.
     */
    private static final String[] messages = new String[20];
    static {
        messages[0]=decode("");
        messages[1]=decode("");
        messages[2]=decode("");
        messages[3]=decode("");
        messages[4]=decode("");
        messages[5]=decode("");
        messages[6]=decode("");
        messages[7]=decode("");
        messages[8]=decode("");
        messages[9]=decode("");
        messages[10]=decode("");
        messages[11]=decode("");
        messages[12]=decode("");
        messages[13]=decode("");
        messages[14]=decode("");
        messages[15]=decode("");
        messages[16]=decode("");
        messages[17]=decode("");
        messages[18]=decode("");
        messages[19]=decode("");
    }
}
