package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.krb5.EncryptionKey;

import java.io.InputStream;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.MessageProp;

class KrbWrapTokenStream extends KrbWrapToken {

    private InputStream stream;

    // Encoded message texts
    private static final String[] messages = {
	decode(""), decode("")
    };

    // Reverses the XOR encoding of the message texts.
    private static String decode(String s) {
	char[] chars = s.toCharArray();
	int i = 0;
	if (chars.length > 0) do {
	    int key;
	    switch (i % 5) {
	    case 0:
		key = 39;
		break;
	    case 1:
		key = 36;
		break;
	    case 2:
		key = 94;
		break;
	    case 3:
		key = 94;
		break;
	    default:
		key = 32;
		break;
	    }
	    chars[i] = (char) (chars[i] ^ key);
	    i++;
	} while (i < chars.length);
	return new String(chars).intern();
    }

    /**
     * Creates a token that reads its bytes from the given stream.
     */
    protected KrbWrapTokenStream(int tokenType, InputStream in,
	MessageProp prop, int sequenceNumber, boolean confidential, 
	EncryptionKey key, byte[] flags)
	throws GSSException {
	super(tokenType, prop, sequenceNumber, confidential, key,
	    flags);
	if (in != null)
	    this.stream = in;
	else
	    I18NException.throwGSSException(GSSException.FAILURE,
		0, messages[0]);
    }


    /**
     * Reads the token bytes from the stream and parses them.
     */
    @Override
    GssToken unwrap()
	throws GSSException {

	// Only type 2 tokens can be copied
	if (tokenType != 2)
	    I18NException.throwGSSException(GSSException.FAILURE,
		0, messages[1],
		new Integer[] { new Integer(tokenType) });
	return unwrap(readTokenFromStream(stream));
    }
}
