/*
 * Unwraps an RC4-HMAC MIC token that arrives on an InputStream rather than in a byte array. It
 * keeps the stream, and on unwrap reads the token from it and hands the bytes to decodeToken.
 */
package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.krb5.EncryptionKey;

import java.io.InputStream;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.MessageProp;

/**
 * The RC4-HMAC MIC token read from an input stream.
 */
class Rc4StreamWrapToken extends Rc4WrapToken {

	private InputStream stream;

	protected Rc4StreamWrapToken(int tokenType, InputStream iStream,
			MessageProp msgProp, int seqNumber, boolean conf,
			EncryptionKey key, CryptoSuite suite) throws GSSException {
		super(tokenType, msgProp, seqNumber, conf, key, suite);
		// A null stream fails at construction rather than on unwrap.
		if (iStream == null) {
			I18NException.throwGSSException(GSSException.FAILURE, 0, "No input stream");
		}
		this.stream = iStream;
	}

	@Override
	GssToken unwrap() throws GSSException {
		if (tokenType != 2) {
			I18NException.throwGSSException(GSSException.FAILURE, 0, "Token type {0} cannot be unwrapped",
					new Integer[] {new Integer(tokenType)});
		}
		return decodeToken(readTokenFromStream(stream));
	}
}
