package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.krb5.EncryptionKey;

import java.io.InputStream;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.MessageProp;

/**
 * This class represents a Krb5 WRAP message token read from an input stream.
 */
class BlockStreamWrapToken extends BlockWrapToken {
	private InputStream stream;

	/**
	 * Instantiate an inbound stream WRAP token.
	 * @param tokenType
	 * @param iStream
	 * @param msgProp
	 * @param seqNumber
	 * @param conf
	 * @param key
	 * @param suite
	 * @throws GSSException
	 */
	protected BlockStreamWrapToken(int tokenType, InputStream iStream,
			MessageProp msgProp, int seqNumber, boolean conf,
			EncryptionKey key, CryptoSuite suite)
					throws GSSException {
		super(tokenType, msgProp, seqNumber, conf, key, suite);
		if (iStream != null) {
			this.stream = iStream;
		} else {
			I18NException.throwGSSException(GSSException.FAILURE, 0, strings[0]);
		}
	}

	/**
	 * Processes a token for the underlying Kerberos v5 WRAP message.
	 * @return the decoded token.
	 */
	@Override
	GssToken unwrap() throws GSSException {
		if (tokenType != 2) {
			I18NException.throwGSSException(GSSException.FAILURE, 0, strings[1], new Integer[] { new Integer(tokenType)});
		}

		return decodeToken(readTokenFromStream(stream));
	}

	private static final char ssy[] = {116, 97, 36, 102, 63};

	private static final String[] strings;
	// Message keys, XOR-decoded with ssy when the class is loaded.
	static {
		String[] encoded = { "", "" };
		String[] tmpStrings = new String[2];
		for (int index = 0; index < encoded.length; index++) {
			char[] charAry = encoded[index].toCharArray();
			for (int i = 0; i < charAry.length; i++) {
				charAry[i] = (char)(charAry[i] ^ ssy[i%5]);
			}
			tmpStrings[index] = new String(charAry).intern();
		}
		strings = tmpStrings;
	}
}
