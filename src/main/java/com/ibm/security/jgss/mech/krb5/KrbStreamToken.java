/*
 * Carries a Kerberos token whose body is read from an InputStream instead of being held as an
 * array. The constructor hands the token fields to KrbToken and keeps the stream. unwrap drains
 * the stream and passes the bytes to unwrapToken. The messages table, filled once by the static
 * initializer, supplies the error texts.
 */
package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.krb5.EncryptionKey;

import java.io.IOException;
import java.io.InputStream;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.MessageProp;

class KrbStreamToken extends KrbToken {
    /**
     * Source of the token body; it is non-null once construction succeeds, and unwrap consumes it.
     */
    private InputStream stream;
    private static final String[] messages;

    /**
     * A null stream fails with FAILURE after the superclass constructor has already stored the
     * other fields.
     */
    protected KrbStreamToken(int tokenType, byte[] flags, InputStream in,
                             MessageProp mProp, int seqNumber, boolean isInitiator, EncryptionKey key)

            throws GSSException {
        super(tokenType, flags, mProp, seqNumber, isInitiator, key);
        if (in != null) {
            stream = in;
        } else {
            I18NException.throwGSSException(GSSException.FAILURE, 0, messages[2]);
        }
    }

    @Override
    GssToken unwrap() throws GSSException {
        if (tokenType != 2) {
            I18NException.throwGSSException(GSSException.FAILURE, 0, messages[1],
                    new Integer[]{Integer.valueOf(tokenType)});
        }

        byte[] dat = null;
        try {
            // readAllBytes reads to the end of the stream, so a second unwrap on the same token
            // gets an empty array. An IOException becomes FAILURE.
            dat = stream.readAllBytes();
        } catch (IOException e) {
            I18NException.throwGSSException(GSSException.FAILURE, 0, messages[0]);
        }
        return unwrapToken(dat);
    }

    // Decodes the message strings.
    static {
        // Fills the three-entry table. Each pass XORs every char of the encoded text with a key
        // chosen by its index mod 5, interns the result and stores it. Passes fill slots 0, 1 and
        // 2 in order, and only the last pass assigns messages.
        String[] decoded = new String[3];
        String[] target = decoded;
        int slot = 0;
        String encoded = "";
        int next = -1;
        outer:
        while (true) {
            int current = next;
            char[] chars = encoded.toCharArray();
            int length = chars.length;
            int pos = 0;
            int limit = length;
            char[] buffer = chars;
            int checkEnd;
            if (length == 1) {
                checkEnd = 0;
            } else {
                checkEnd = 1;
            }
            while (true) {
                if (checkEnd == 0) {
                    char[] work = buffer;
                    int at = pos;
                    while (true) {
                        char ch = work[at];
                        int key;
                        switch (pos % 5) {
                            case 0:
                                key = 113;
                                break;
                            case 1:
                                key = 73;
                                break;
                            case 2:
                                key = 73;
                                break;
                            case 3:
                                key = 46;
                                break;
                            default:
                                key = 45;
                                break;
                        }
                        work[at] = (char) (ch ^ key);
                        pos++;
                        if (limit != 0) {
                            break;
                        }
                        work = buffer;
                        at = limit;
                    }
                    checkEnd = 1;
                    continue;
                }
                if (limit <= pos) {
                    String value = new String(buffer).intern();
                    // The first pass, with current at -1, takes the default branch and writes slot
                    // 0; case 1 writes slot 2 and ends the loop.
                    switch (current) {
                        case 0:
                            target[slot] = value;
                            target = decoded;
                            slot = 2;
                            encoded = "";
                            next = 1;
                            continue outer;
                        case 1:
                            target[slot] = value;
                            messages = decoded;
                            break outer;
                        default:
                            target[slot] = value;
                            target = decoded;
                            slot = 1;
                            encoded = "";
                            next = 0;
                            continue outer;
                    }
                }
                checkEnd = 0;
            }
        }
    }
}
