package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.krb5.EncryptionKey;

import java.io.InputStream;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.MessageProp;

/**
 * Wrap token that is read from an input stream.
 */
class DefaultWrapTokenStream extends DefaultWrapToken {

	private InputStream stream;

	/**
	 * Generate a wrap token based on a given input stream.
	 * 
	 * @param wrapType			token type, must be 2 to unwrap the stream
	 * @param in				input stream to unwrap
	 * @param prop				message property
	 * @param mode
	 * @param confidential		true to use confidential
	 * @param key				encryption key
	 * @param tokenAlgorithm
	 * @throws GSSException
	 */
	protected DefaultWrapTokenStream(int wrapType, InputStream in, MessageProp prop, int mode, boolean confidential, 
							   EncryptionKey key, CryptoSuite tokenAlgorithm)
	throws GSSException {

		super(wrapType, prop, mode, confidential, key, tokenAlgorithm);

		if (in != null)
			this.stream = in;
		else 
			I18NException.throwGSSException(GSSException.FAILURE, 0, messages[0]);
		
	}

	
	/**
	 * Unwrap the input stream.
	 * 
	 * @return token object
	 * @throws GSSException
	 */
	@Override
	GssToken unwrap()
	throws GSSException {
		if (wrapType != 2)
			I18NException.throwGSSException(GSSException.FAILURE, 0, messages[1], new Integer[]{new Integer(wrapType)});

		return decodeToken(readTokenFromStream(this.stream));
	}

	/**
	 * Reverses the character scrambling applied to the message strings.
	 */
	private static String unscramble(String s) {
		char[] chars = s.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int mask;
			switch (i % 5) {
			case 0: mask = 60; break;
			case 1: mask = 53; break;
			case 2: mask = 2; break;
			case 3: mask = 6; break;
			default: mask = 78; break;
			}
			chars[i] = (char) (chars[i] ^ mask);
		}
		return new String(chars).intern();
	}
	
	// =============================================================
    //     GSSException causes and messages for this class.
    // =============================================================
    private static final String[] messages = {
    	/*  0 */           unscramble(""),
    	/*  1 */           unscramble(""),
    };
}
