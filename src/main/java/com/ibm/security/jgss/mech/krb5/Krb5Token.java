/*
 * Builds and parses the Kerberos GSS context-establishment tokens: AP-REQ, AP-REP and KRB-ERROR
 * messages, each preceded by a two-byte token ID. Every instance carries a messageType (1 to
 * encode, 2 for raw bytes to decode, 3 for a decoded message) and a state naming which message it
 * holds. wrap serialises type-1 tokens, building and encrypting an AP-REQ authenticator from
 * credentials when no APReq was supplied. unwrap turns a type-2 buffer into a new type-3 token
 * holding the decoded message. buildChecksumInput and parseToken write and read the authenticator
 * checksum layout, and the getters check state and messageType before returning fields.
 */
package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.krb5.Checksum;
import com.ibm.security.krb5.Credentials;
import com.ibm.security.krb5.EncryptedData;
import com.ibm.security.krb5.EncryptionKey;
import com.ibm.security.krb5.KrbException;
import com.ibm.security.krb5.Realm;
import com.ibm.security.krb5.internal.APOptions;
import com.ibm.security.krb5.internal.APRep;
import com.ibm.security.krb5.internal.APReq;
import com.ibm.security.krb5.internal.Authenticator;
import com.ibm.security.krb5.internal.Config;
import com.ibm.security.krb5.internal.KRBCred;
import com.ibm.security.krb5.internal.KRBError;
import com.ibm.security.krb5.internal.KerberosTime;
import com.ibm.security.krb5.internal.RealmException;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

import org.ietf.jgss.GSSException;

class Krb5Token extends GssToken {

    /**
     * Checksum type given to the authenticator built by wrap; the checksum value is the raw byte
     * layout from buildChecksumInput.
     */
    public static final int CHECKSUM_TYPE = 0x8003;
    public static final int PREFIX_LENGTH = 16;
    /**
     * 24 = 16 + 8: a 4-byte length word and 4-byte flags around the 16-byte digest. parseToken
     * rejects shorter data and treats exactly 24 bytes as carrying no KRB-CRED.
     */
    public static final int HEADER_LENGTH = PREFIX_LENGTH + 8;
    static final byte NULL_BYTE = (byte) 0x00;
    /**
     * The second ID byte is zero in all three IDs, and unwrap compares both bytes.
     */
    public static final byte TOKEN_ID_AP_REQ[] = new byte[]{(byte) 0x01,
            NULL_BYTE};
    public static final byte TOKEN_ID_AP_REP[] = new byte[]{(byte) 0x02,
            NULL_BYTE};
    public static final byte TOKEN_ID_KRB_ERROR[] = new byte[]{(byte) 0x03,
            NULL_BYTE};
    /**
     * Tokens built by the raw-byte constructor keep STATE_NONE, so every state-checked getter
     * rejects them.
     */
    static final int STATE_NONE = 0;
    static final int STATE_AP_REQ = 1;
    static final int STATE_AP_REP = 2;
    static final int STATE_KRB_ERROR = 3;
    public static final int TOKEN_ID_LENGTH = 2;
    // Context between client and server.
    private APRep apRep = null;
    private APReq apReq = null;
    private KRBError krbError = null;
    /**
     * rawBytes references the caller's whole buffer, while tokenBytes holds the copied slice that
     * unwrap actually reads.
     */
    private byte[] rawBytes = null;
    private int state = STATE_NONE;
    // Information for creating the AP-REQ message at client.
    private APOptions apOptions = null;
    /**
     * Placed in the authenticator that wrap builds.
     */
    private int sequenceNumber = 0;
    /**
     * When null, buildChecksumInput writes the zero digest in place of a channel-binding digest.
     */
    private KrbChannelBinding channelBindings = null;
    /**
     * Filled only by parseToken, with the digest bytes that follow the length word.
     */
    private byte[] payload = null;
    /**
     * Written into the checksum by wrap on the client and overwritten by parseToken on the
     * receiving side.
     */
    private int flags = 0;
    private KRBCred krbCred = null;
    /**
     * Set only when wrap builds a new AP-REQ; tokens created any other way leave it null.
     */
    private Authenticator authenticator = null;
    private Credentials credentials = null;
    private byte[] tokenBytes = null;
    private EncryptionKey subkey = null;
    // 1 for tokens to encode, 2 for raw tokens to decode, 3 for decoded tokens.
    private int messageType;
    /**
     * Indexed by fixed positions, with each error path choosing its own entry.
     */
    private static final String[] messages;

    static {
        // Message strings are stored XOR-masked and unmasked once on class load.
        String[] masked = {
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "" };
        messages = new String[masked.length];
        for (int i = 0; i < masked.length; i++) {
            messages[i] = unmask(masked[i]);
        }
    }

    /**
     * XORs each character with a key that repeats every five positions, so characters 0, 5 and 10
     * share one key. The result is interned so equal texts share one instance.
     */
    private static String unmask(String masked) {
        char[] chars = masked.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 41;
                    break;
                case 1:
                    key = 33;
                    break;
                case 2:
                    key = 47;
                    break;
                case 3:
                    key = 112;
                    break;
                default:
                    key = 110;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

    /**
     * Client-side AP-REQ to be built: with no APReq supplied, wrap assembles the authenticator and
     * ticket from these values. State is set to AP_REQ even though messageType may be any valid
     * value.
     */
    Krb5Token(int messageType, APOptions apOptions, Credentials credentials,
            int sequenceNumber, KrbChannelBinding channelBindings, int flags,
            KRBCred krbCred, EncryptionKey subkey) throws GSSException {
        if (messageType != 1 && messageType != 2 && messageType != 3) {
            I18NException.throwGSSException(GSSException.FAILURE, 0,
                    messages[17], new Integer[] { new Integer(messageType) });
        } else {
            this.messageType = messageType;
        }
        state = STATE_AP_REQ;
        this.apOptions = apOptions;
        this.credentials = credentials;
        this.sequenceNumber = sequenceNumber;
        this.channelBindings = channelBindings;
        this.flags = flags;
        this.krbCred = krbCred;
        this.subkey = subkey;
    }

    /**
     * Holds an existing AP-REQ; unwrap uses this with type 3, and wrap on a type-1 instance simply
     * re-encodes it.
     */
    Krb5Token(int messageType, APReq apReq) throws GSSException {
        if (messageType != 1 && messageType != 2 && messageType != 3) {
            I18NException.throwGSSException(GSSException.FAILURE, 0,
                    messages[26], new Integer[] { new Integer(messageType) });
        } else {
            this.messageType = messageType;
        }
        this.apReq = apReq;
        state = STATE_AP_REQ;
    }

    Krb5Token(int messageType, APRep apRep) throws GSSException {
        if (messageType != 1 && messageType != 2 && messageType != 3) {
            I18NException.throwGSSException(GSSException.FAILURE, 0,
                    messages[0], new Integer[] { new Integer(messageType) });
        } else {
            this.messageType = messageType;
        }
        this.apRep = apRep;
        state = STATE_AP_REP;
    }

    Krb5Token(int messageType, KRBError krbError) throws GSSException {
        if (messageType != 1 && messageType != 2 && messageType != 3) {
            I18NException.throwGSSException(GSSException.FAILURE, 0,
                    messages[2], new Integer[] { new Integer(messageType) });
        } else {
            this.messageType = messageType;
        }
        this.krbError = krbError;
        state = STATE_KRB_ERROR;
    }

    /**
     * Copies len bytes starting at start into tokenBytes. An out-of-range slice makes
     * System.arraycopy throw IndexOutOfBoundsException, which is not converted here. The state
     * stays STATE_NONE, so unwrap is the meaningful next call.
     */
    Krb5Token(int messageType, byte[] buffer, int start,
            int len) throws GSSException {
        if (messageType != 1 && messageType != 2 && messageType != 3) {
            I18NException.throwGSSException(GSSException.FAILURE, 0,
                    messages[14], new Integer[] { new Integer(messageType) });
        } else {
            this.messageType = messageType;
        }
        rawBytes = buffer;

        tokenBytes = new byte[len];
        System.arraycopy(rawBytes, start, tokenBytes, 0, len);
    }

    /**
     * Only type-1 tokens are serialised. The output is the two-byte ID followed by the ASN.1
     * encoding; for example, an AP-REP becomes 0x02 0x00 followed by apRep's encoding.
     * KrbException becomes FAILURE carrying its return code. Other exceptions become FAILURE with
     * code 0, such as a NullPointerException when credentials is null.
     */
    @Override
    byte[] wrap() throws GSSException {
        try {
            if (messageType != 1) {
                I18NException.throwGSSException(GSSException.FAILURE, 0,
                        messages[27],
                        new Integer[] { new Integer(messageType) });
            }
            byte[] buffer = null;
            byte[] retBuffer = null;
            if (state == STATE_AP_REQ) {
                retBuffer = Krb5Token.TOKEN_ID_AP_REQ;

                // An APReq that was supplied or built by an earlier wrap is encoded again. A
                // second wrap therefore repeats the same authenticator and timestamp rather than
                // making a new one.
                if (apReq != null) {
                    buffer = apReq.asn1Encode();
                } else {
                    byte[] bChecksum = buildChecksumInput();

                    // One timestamp supplies both the authenticator time and its microseconds
                    // field.
                    KerberosTime ctime = KerberosTime.now();
                    Realm realm = credentials.getClient().getRealm();
                    // Realm fallback order: client realm, then the configured default realm, then
                    // the server realm. If the configuration lookup throws, the exception is
                    // swallowed and the server realm is used.
                    if (realm == null) {
                        try {
                            String defRealm = Config.getInstance()
                                    .getDefaultRealm();
                            realm = new Realm(defRealm);
                        } catch (RealmException re) {
                            // Realm is still null
                        } catch (KrbException ke) {
                            // Realm is still null
                        }
                        if (realm == null) {
                            realm = credentials.getServer().getRealm();
                        }
                    }

                    // The checksum carries channel bindings, flags and any delegated KRB-CRED, and
                    // the optional subkey and sequence number are included for later message
                    // protection.
                    authenticator = new Authenticator(credentials.getClient(),
                            new Checksum(bChecksum, CHECKSUM_TYPE),
                            ctime.getMicroSeconds(),
                            ctime, subkey, new Integer(sequenceNumber), null);

                    // The authenticator is encrypted under the ticket's session key.
                    EncryptionKey sessionKey = credentials.getSessionKey();
                    EncryptedData ed = null;
                    // Key usage 11: AP-REQ authenticator.
                    if (EncryptedData.isDesEncType(sessionKey.getEType())) {
                        ed = new EncryptedData(sessionKey,
                                authenticator.asn1Encode(), 11);
                    } else {
                        ed = new EncryptedData(sessionKey,
                                authenticator.asn1Encode(), 11);
                    }

                    // Stored in the field so that getApReq returns it and later wraps reuse it.
                    apReq = new APReq(apOptions, credentials.getTicket(), ed);

                    buffer = apReq.asn1Encode();
                }
            } else if (state == STATE_AP_REP && apRep != null) {
                retBuffer = Krb5Token.TOKEN_ID_AP_REP;
                buffer = apRep.asn1Encode();
            } else if (state == STATE_KRB_ERROR && krbError != null) {
                retBuffer = Krb5Token.TOKEN_ID_KRB_ERROR;
                buffer = krbError.asn1Encode();
            } else {
                // State is undefined.
                I18NException.throwGSSException(GSSException.FAILURE, 0,
                        messages[29], new Integer[] { new Integer(state) });
            }
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            // Token ID followed by the encoded message.
            bytes.write(retBuffer, 0, Krb5Token.TOKEN_ID_LENGTH);
            bytes.write(buffer, 0, buffer.length);
            return bytes.toByteArray();
        } catch (GSSException e) {
            throw e;
        } catch (KrbException e) {
            I18NException.throwGSSException(GSSException.FAILURE,
                    e.returnCode(), messages[28],
                    new String[] { e.toString() });
        } catch (Exception e) {
            /* Unexpected exception */
            I18NException.throwGSSException(GSSException.FAILURE, 0,
                    messages[30], new String[] { e.toString() });
        }
        return null;
    }

    /**
     * Only type-2 tokens can be decoded. A tokenBytes shorter than two bytes makes arraycopy
     * throw, which surfaces through the generic handler as FAILURE with code 0. The result is a
     * fresh type-3 token; this instance is left unchanged.
     */
    @Override
    GssToken unwrap() throws GSSException {
        if (messageType != 2) {
            I18NException.throwGSSException(GSSException.FAILURE, 0,
                    messages[20],
                    new Integer[] { new Integer(messageType) });
        }
        Krb5Token token = null;
        try {
            // Determine message type
            // start with the token ID or CONTEXT ID.
            byte tokID[] = new byte[TOKEN_ID_LENGTH];
            System.arraycopy(tokenBytes, 0, tokID, 0, TOKEN_ID_LENGTH);
            byte[] messageBytes = new byte[tokenBytes.length - TOKEN_ID_LENGTH];
            System.arraycopy(tokenBytes, TOKEN_ID_LENGTH, messageBytes, 0,
                    messageBytes.length);
            // The decoded message decides which constructor runs, and so which state the new token
            // has.
            if (Arrays.equals(tokID, TOKEN_ID_AP_REQ)) {
                APReq msg = new APReq(messageBytes);
                token = new Krb5Token(3, msg);
            } else if (Arrays.equals(tokID, TOKEN_ID_AP_REP)) {
                APRep msg = new APRep(messageBytes);
                token = new Krb5Token(3, msg);
            } else if (Arrays.equals(tokID, TOKEN_ID_KRB_ERROR)) {
                KRBError msg = new KRBError(messageBytes);
                token = new Krb5Token(3, msg);
            } else {
                // The two ID bytes are reported as concatenated decimal strings, so bytes 4 and 0
                // appear as "40".
                I18NException.throwGSSException(GSSException.DEFECTIVE_TOKEN,
                        0, messages[18],
                        new String[] { Byte.toString(tokID[0])
                                + Byte.toString(tokID[1]) });
            }

        } catch (GSSException e) {
            throw e;
        } catch (KrbException e) {
            /* Token invalid */
            I18NException.throwGSSException(GSSException.FAILURE,
                    e.returnCode(), messages[19],
                    new String[] { e.toString() });
        } catch (Exception e) {
            /* Unexpected exception */
            I18NException.throwGSSException(GSSException.FAILURE, 0,
                    messages[21], new String[] { e.toString() });
        }
        return token;
    }

    int getState() {
        return state;
    }

    /**
     * Returns the message only when the state matches. A client token of type 1 can return null
     * here before wrap has built its APReq.
     */
    APRep getApRep() throws GSSException {
        if (state == STATE_AP_REP) {
            return apRep;
        } else {
            I18NException.throwGSSException(GSSException.UNAVAILABLE, 0,
                    messages[11], new Integer[] { new Integer(state) });
        }
        return null;
    }

    APReq getApReq() throws GSSException {
        if (state == STATE_AP_REQ) {
            return apReq;
        } else {
            I18NException.throwGSSException(GSSException.UNAVAILABLE, 0,
                    messages[12], new Integer[] { new Integer(state) });
        }
        return null;
    }

    KRBError getKrbError() throws GSSException {
        if (state == STATE_KRB_ERROR) {
            return krbError;
        } else {
            I18NException.throwGSSException(GSSException.UNAVAILABLE, 0,
                    messages[13], new Integer[] { new Integer(state) });
        }
        return null;
    }

    byte[] getEncryptedPayload() throws GSSException {
        // Always unavailable for this token type.
        I18NException.throwGSSException(GSSException.UNAVAILABLE, 0,
                messages[15], new String[] { messages[16] });
        return null;
    }

    /**
     * Layout: length word (16), channel-binding digest, 4-byte flags, then optionally a 2-byte
     * type value of 1, a 2-byte length and the KRB-CRED encoding. With a 16-byte digest and a
     * 100-byte KRB-CRED this gives 24 + 4 + 100 = 128 bytes, which parseToken accepts.
     */
    private byte[] buildChecksumInput() throws GSSException {
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();

            // The length word is always PREFIX_LENGTH, whatever length the digest array has;
            // parseToken rejects any other value.
            byte zeroWord4[] = intToBytes(PREFIX_LENGTH);
            baos.write(zeroWord4, 0, zeroWord4.length);
            byte[] tmpBuf = null;
            if (channelBindings == null) {
                tmpBuf = KrbChannelBinding.zeroDigest();
            } else {
                channelBindings.serialize();
                tmpBuf = channelBindings.computeDigest();
            }
            baos.write(tmpBuf, 0, tmpBuf.length);

            tmpBuf = intToBytes(flags);
            baos.write(tmpBuf, 0, tmpBuf.length);

            // Present only when credentials are delegated, and it adds the type and length fields
            // that parseToken skips and checks.
            if (krbCred != null) {
                short krbCredType = 1;
                int krbCredTypeLen = 2;

                tmpBuf = intToBytesLen(krbCredType, krbCredTypeLen);
                baos.write(tmpBuf, 0, tmpBuf.length);

                byte credsArr[] = krbCred.asn1Encode();
                int credsLen = credsArr.length;

                tmpBuf = intToBytesLen(credsLen, 2);
                // KrbCred length
                baos.write(tmpBuf, 0, 2);

                baos.write(credsArr, 0, credsArr.length);
            }

            return baos.toByteArray();
        } catch (GSSException e) {
            throw e;
        } catch (KrbException e) {
            /* Cannot compute checksum. */
            I18NException.throwGSSException(GSSException.FAILURE,
                    e.returnCode(), messages[23],
                    new String[] { e.toString() });
        } catch (Exception e) {
            /* Unexpected exception */
            I18NException.throwGSSException(GSSException.FAILURE, 0,
                    messages[24], new String[] { e.toString() });
        }
        return null;
    }

    /**
     * Fills payload, flags and krbCred on this token from checksum data, so that getPayload,
     * getFlags and getKrbCred have values. Until this runs they return null or 0.
     */
    void parseToken(byte[] mybuffer) throws GSSException {
        if (mybuffer.length < Krb5Token.HEADER_LENGTH) {
            I18NException.throwGSSException(GSSException.DEFECTIVE_TOKEN, 0,
                    messages[3],
                    new Integer[] { new Integer(mybuffer.length),
                            new Integer(Krb5Token.HEADER_LENGTH) });
        }
        try {
            int currentOffset = 0;

            // The leading length word must equal 16, otherwise the token is DEFECTIVE_TOKEN with a
            // message built from the two numbers.
            int checksumSize = readIntLE(mybuffer);
            if (checksumSize != Krb5Token.PREFIX_LENGTH) {
                String message = messages[6]
                        + checksumSize + messages[8]
                        + Krb5Token.PREFIX_LENGTH;
                throw new GSSException(GSSException.DEFECTIVE_TOKEN, 0,
                        message);
            }

            currentOffset += 4;

            // This is the channel binding digest.
            this.payload = new byte[checksumSize];
            System.arraycopy(mybuffer, currentOffset, payload, 0,
                    checksumSize);
            currentOffset += checksumSize;

            byte[] flagArray = new byte[4];
            System.arraycopy(mybuffer, currentOffset, flagArray, 0,
                    flagArray.length);
            flags = readIntLE(flagArray);
            currentOffset += flagArray.length;

            // Check for optional krbCred.
            if (mybuffer.length == Krb5Token.HEADER_LENGTH) {
                return;
            }

            // Anything past the 24-byte header must hold at least the 2-byte type and 2-byte
            // length, so totals of 25 to 27 bytes are rejected.
            if (mybuffer.length < (Krb5Token.HEADER_LENGTH + 4)) {
                I18NException.throwGSSException(GSSException.DEFECTIVE_TOKEN,
                        0, messages[9],
                        new Integer[] { new Integer(mybuffer.length),
                                new Integer(Krb5Token.HEADER_LENGTH + 4) });
            }

            // Jump forward 2 bytes for unused field.
            currentOffset += 2;

            byte length[] = new byte[2];
            System.arraycopy(mybuffer, currentOffset, length, 0, length.length);

            // The type field skipped above is never checked. The declared length must match the
            // remaining bytes exactly: for a 128-byte buffer, 128 - 24 - 4 = 100.
            int credsLen = readIntLength(length, 2);
            currentOffset += 2;

            if (credsLen != mybuffer.length - Krb5Token.HEADER_LENGTH - 4) {
                I18NException.throwGSSException(GSSException.DEFECTIVE_TOKEN,
                        0, messages[4],
                        new Integer[] { new Integer(credsLen), new Integer(
                                mybuffer.length - Krb5Token.HEADER_LENGTH - 4) });
            }
            byte[] tmpArray = new byte[credsLen];
            System.arraycopy(mybuffer, currentOffset, tmpArray, 0,
                    tmpArray.length);
            // A malformed KRB-CRED raises KrbException, which is reported as FAILURE with its
            // return code.
            krbCred = new KRBCred(tmpArray);

        } catch (GSSException e) {
            throw e;
        } catch (KrbException e) {
            I18NException.throwGSSException(GSSException.FAILURE,
                    e.returnCode(), messages[5],
                    new String[] { e.toString() });
        } catch (Exception e) {
            I18NException.throwGSSException(GSSException.FAILURE, 0,
                    messages[7], new String[] { e.toString() });
        }
    }

    /**
     * Non-null only on a token whose wrap built the AP-REQ; decoded AP-REQ tokens return null
     * here.
     */
    Authenticator getAuthenticator() throws GSSException {
        if (state != STATE_AP_REQ) {
            I18NException.throwGSSException(GSSException.UNAVAILABLE, 0,
                    messages[22], new Integer[] { new Integer(state) });
        }
        return authenticator;
    }

    /**
     * Requires a decoded AP-REQ token (type 3). The value is 0 until parseToken has run.
     */
    int getFlags() throws GSSException {
        if (state != STATE_AP_REQ || messageType != 3) {
            I18NException.throwGSSException(GSSException.UNAVAILABLE, 0,
                    messages[1],
                    new Integer[] { new Integer(state),
                            new Integer(messageType) });

        }
        return flags;
    }

    /**
     * Null when parseToken found no KRB-CRED after the header, or has not yet been called.
     */
    KRBCred getKrbCred() throws GSSException {
        if (state != STATE_AP_REQ || messageType != 3) {
            I18NException.throwGSSException(GSSException.UNAVAILABLE, 0,
                    messages[25],
                    new Integer[] { new Integer(state),
                            new Integer(messageType) });

        }
        return krbCred;
    }

    /**
     * Holds the channel-binding digest copied by parseToken, for the caller to compare against its
     * own bindings.
     */
    byte[] getPayload() throws GSSException {
        if (state != STATE_AP_REQ || messageType != 3) {
            I18NException.throwGSSException(GSSException.UNAVAILABLE, 0,
                    messages[10],
                    new Integer[] { new Integer(state),
                            new Integer(messageType) });
        }
        return payload;
    }
}
