/*
 * Unwraps a received Kerberos wrap token that arrives on an InputStream instead of in a byte
 * array. The constructor requires a non-null stream and keeps it without reading; unwrap, for type
 * 2 tokens only, reads the token bytes from the stream and hands them to the inherited unwrapData,
 * which then proceeds exactly as for an array-based token.
 */
package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.krb5.EncryptionKey;

import java.io.InputStream;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.MessageProp;

class StreamWrapToken extends KerberosWrapToken {

    /**
     * Read only when unwrap runs.
     */
    private InputStream inputStream;

    protected StreamWrapToken(int tokenType, InputStream in,
        MessageProp prop, int sequenceNumber, boolean confidential, EncryptionKey subKey,
        byte[] flags)
    throws GSSException {
        super(tokenType, prop, sequenceNumber, confidential, subKey, flags);
        // A null stream is rejected at construction so unwrap never starts without a source.
        if (in != null) {
            this.inputStream = in;
        } else {
            I18NException.throwGSSException(GSSException.FAILURE, 0,
                messages[0]);
        }
    }
    
    @Override
    GssToken unwrap() throws GSSException {
    
        if (tokenType != 2) {
            Integer args[] = { new Integer(tokenType) };
            I18NException.throwGSSException(GSSException.FAILURE, 0, 
                messages[1], args);
        }

        // The stream is read at this point, after the type check passes.
        return unwrapData(readTokenFromStream(this.inputStream));
    }

    // Restores a message string that is stored in scrambled form.
    private static String decode(String text) {
        char[] chars = text.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int mask;
            switch (i % 5) {
            case 0:
                mask = 75;
                break;
            case 1:
                mask = 107;
                break;
            case 2:
                mask = 116;
                break;
            case 3:
                mask = 84;
                break;
            default:
                mask = 58;
                break;
            }
            chars[i] = (char) (chars[i] ^ mask);
        }
        return new String(chars).intern();
    }

    /**
     * A separate table is needed because the parent's messages array is private.
     */
    private static final String[] messages = new String[2];
    static {
        messages[0]=decode("");
        messages[1]=decode("");
    }
}
