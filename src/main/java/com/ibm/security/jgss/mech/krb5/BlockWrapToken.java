package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.jgss.Debug;
import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.krb5.EncryptionKey;

import java.io.ByteArrayOutputStream;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.MessageProp;

/**
 * This class represents a Krb5 WRAP message token.
 */
class BlockWrapToken extends WrapToken {
	/**
	 * The raw token bytes
	 */
	private byte[] token;

	/**
	 * The offset into token byte source
	 */
	private int offset;

	/**
	 * The token length
	 */
	private int length;

	/**
	 * The token payload
	 */
	private byte[] payload;

	/**
	 * The debug facility.
	 */
	private Debug debug = new Debug();

	/**
	 * Instantiate a WRAP token over the given token bytes.
	 * @param tokenType
	 * @param iToken
	 * @param offset
	 * @param len
	 * @param msgProp
	 * @param seqNumber
	 * @param conf
	 * @param key
	 * @param suite
	 * @throws GSSException
	 */
	protected BlockWrapToken(int tokenType, byte[] iToken, int offset, int len,
			MessageProp msgProp, int seqNumber, boolean conf,
			EncryptionKey key, CryptoSuite suite) throws GSSException {
		super(tokenType, msgProp, seqNumber, conf, key, suite);
		parse(iToken, offset, len);
	}

	/**
	 * Instantiate a WRAP token without token bytes.
	 * @param tokenType
	 * @param msgProp
	 * @param seqNumber
	 * @param conf
	 * @param key
	 * @param suite
	 * @throws GSSException
	 */
	protected BlockWrapToken(int tokenType, MessageProp msgProp, int seqNumber,
			boolean conf, EncryptionKey key, CryptoSuite suite) throws GSSException {
		super(tokenType, msgProp, seqNumber, conf, key, suite);
	}

	/**
	 * Create a token from the serialized token data and the decoded
	 * payload and checksum.
	 * @param iToken the serialized token data.
	 * @param offset the starting offset for the token data.
	 * @param len     the length of the token data.
	 * @throws GSSException
	 */
	private BlockWrapToken(int tokenType, byte[] iToken, int offset, int len,
			MessageProp msgProp, int seqNumber, boolean conf,
			EncryptionKey key, byte[] payload, byte[] checksum, CryptoSuite suite)
					throws GSSException {
		super(tokenType, msgProp, seqNumber, conf, key, payload, checksum, suite);
		parse(iToken, offset, len);
	}

	private void parse(byte[] iToken, int offset, int len) throws GSSException {
		if (iToken == null) {
			I18NException.throwGSSException(GSSException.FAILURE, 0, strings[13]);
		}

		if(offset == 0 && iToken.length - offset == len) {
			this.token = iToken;
			this.offset = offset;
			this.length = len;
		} else {
			if(iToken.length - offset < len) {
				I18NException.throwGSSException(GSSException.FAILURE, 0, strings[14], new Integer[]{ new Integer(iToken.length), new Integer(offset), new Integer(len)});
			}

			// Copy out only the requested part of the buffer.
			byte[] tmpToken = new byte[len];
			System.arraycopy(iToken, offset, tmpToken, 0, len);
			this.token = tmpToken;
			this.offset = 0;
			this.length = len;
		}

		if(tokenType == 3) {
			//keep the payload.
			payload = new byte[length];
			System.arraycopy(token, offset, payload, 0, length);
		}
	}

	/**
	 * Wraps the application data into this WRAP token.
	 */
	@Override
	byte[] wrap() throws GSSException {
		if (tokenType != 1) {
			I18NException.throwGSSException(GSSException.UNAVAILABLE, 0, strings[9], new Integer[] { new Integer(tokenType)});
		}

		try {
			if (debug.on(Debug.OPTS_CAT_MARSHAL)) {
				debug.out(Debug.OPTS_CAT_MARSHAL, strings[6] + length + strings[7] + offset + strings[8]);
				debug.out(Debug.OPTS_CAT_MARSHAL, token);
			}
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] tokenBytes = buildTokenBytes();
			out.write(tokenBytes);

			byte[] cksum = (new TokenChecksum(tokenBytes, token, key, sequenceNumber, true)).compute();
			out.write((new Krb5TokenCrypto()).encryptSeqNumber(sequenceNumber, confidential, cksum, key));
			out.write(cksum);
			return wrapHeader(out.toByteArray());
		} catch (GSSException g) {
			throw g;
		} catch (Exception e) {
			I18NException.throwGSSException(GSSException.FAILURE, 0, strings[10], new String[] {e.toString()});
			return null;
		}
	}

	/**
	 * Processes a token for the underlying Kerberos v5 WRAP message.
	 * @return the decoded token.
	 */
	@Override
	GssToken unwrap() throws GSSException {
		if (tokenType != 2) {
			I18NException.throwGSSException(GSSException.FAILURE, 0, strings[0], new Integer[] { new Integer(tokenType)});
		}

		if (debug.on(Debug.OPTS_CAT_UNMARSHAL)) {
			debug.out(Debug.OPTS_CAT_UNMARSHAL, strings[3] + length + strings[2] + offset + strings[1]);
			debug.out(Debug.OPTS_CAT_UNMARSHAL, token);
		}

		return decodeToken(unwrapHeader(token, offset, length));
	}

	/**
	 * Construct the GssToken from the tokenBytes array.
	 * @param tokenBytes the serialized token
	 * @return the decoded token.
	 */
	protected GssToken decodeToken(byte[] tokenBytes) throws GSSException {
		try {
			ParsedHeader parsedHeader = parseToken(tokenBytes);

			int type = parsedHeader.type();
			if ((type != 2) && (type != 5)) {
				I18NException.throwGSSException(GSSException.BAD_QOP, 0, strings[4], new Integer[] {new Integer(type)});
			}

			int sequence = (new Krb5TokenCrypto()).decryptSeqNumber(parsedHeader.encryptedSeq(), confidential, parsedHeader.payload(), key);

			MessageProp msgProp = new MessageProp(false);

			return new BlockWrapToken(3, tokenBytes, 0, tokenBytes.length, msgProp,
					sequence, confidential, key, parsedHeader.payload(), parsedHeader.checksum(), selectAlgorithm(type, key));
		} catch (GSSException g) {
			throw g;
		} catch (Exception e) {
			I18NException.throwGSSException(GSSException.FAILURE, 0, strings[5], new String[] {e.toString()});
			return null;
		}
	}

	/**
	 * validate the given token checksum in this WRAP token against the
	 * generated checksum.
	 * @param msgBuf the message bytes for calculating checksum
	 * @param aloffset the message bytes starting offset
	 * @param mlen the message bytes length
	 * @throws GSSException if the token checksum does not match
	 */
	@Override
	void transform(byte[] msgBuf, int aloffset, int mlen) throws GSSException {
		if (tokenType != 3) {
			I18NException.throwGSSException(GSSException.UNAVAILABLE, 0, strings[12], new Integer[] { new Integer(tokenType)});
		}
		byte[] mbuf = new byte[mlen];
		System.arraycopy(msgBuf, aloffset, mbuf, 0, mlen);
		TokenChecksum cksum  = new TokenChecksum(checksum, mbuf, key, sequenceNumber, true);
		TokenChecksum parsedResult = cksum.parse();
		if(!parsedResult.matches(data)) {
			I18NException.throwGSSException(GSSException.BAD_MIC, 0, strings[11]);
		}
	}

	@Override
	byte[] encode() throws GSSException {
		if(tokenType == 3) {
			return payload;
		}
		I18NException.throwGSSException(GSSException.UNAVAILABLE, 0, strings[15], new Integer[]{ new Integer(tokenType)});
		return null;
	}

	private static final char ssx[] = {67, 105, 103, 59, 99};

	private static final String[] strings;
	// Message keys, XOR-decoded with ssx when the class is loaded.
	static {
		String[] encoded = {
				"", "", "", "", "", "", "", "",
				"", "", "", "", "", "", "", ""
		};
		String[] tmpStrings = new String[16];
		for (int index = 0; index < encoded.length; index++) {
			char[] charAry = encoded[index].toCharArray();
			for (int i = 0; i < charAry.length; i++) {
				charAry[i] = (char)(charAry[i] ^ ssx[i%5]);
			}
			tmpStrings[index] = new String(charAry).intern();
		}
		strings = tmpStrings;
	}
}
