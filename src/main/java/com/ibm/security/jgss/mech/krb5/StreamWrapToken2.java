/*
 * A wrap token whose bytes come from an input stream: the constructor hands the token settings to
 * WrapToken2 and keeps the stream, and unwrap later reads the token from that stream and decodes
 * it. A null stream is refused when the token is made, not when it is unwrapped.
 */
package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.krb5.EncryptionKey;

import java.io.InputStream;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.MessageProp;

/**
 * The RC4-HMAC wrap token read from an input stream.
 */
class StreamWrapToken2 extends WrapToken2 {

	private InputStream stream;

	protected StreamWrapToken2(int wrapType, InputStream in, MessageProp prop,
			int mode, boolean confidential, EncryptionKey key,
			CryptoSuite tokenAlgorithm) throws GSSException {
		super(wrapType, prop, mode, confidential, key, tokenAlgorithm);
		if (in == null) {
			I18NException.throwGSSException(GSSException.FAILURE, 0, "No input stream");
		}
		this.stream = in;
	}

	@Override
	GssToken unwrap() throws GSSException {
		// Only a token whose wrapType is 2 can be unwrapped; any other value fails before any
		// bytes are read from the stream.
		if (wrapType != 2) {
			I18NException.throwGSSException(GSSException.FAILURE, 0, "Token type {0} cannot be unwrapped",
					new Integer[] {new Integer(wrapType)});
		}
		return decodeToken(readTokenFromStream(stream));
	}
}
