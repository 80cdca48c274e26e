/*
 * Makes and checks the RC4-HMAC MIC token, whose body holds no message, only its checksum. wrap
 * works on a type 1 token holding the message: it writes the header, SND_SEQ encrypted under the
 * checksum, and the checksum, then frames them. unwrap strips the framing of a type 2 token, and
 * decodeToken recovers the sequence number and returns a type 3 token. On that token, transform
 * checks a message the caller supplies against the received checksum, and encode returns the
 * unframed token.
 */
package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.krb5.EncryptionKey;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.MessageProp;

/**
 * The RC4-HMAC MIC token (RFC 4757 7.2): the RFC 1964 header with SGN_ALG
 * HMAC MD5, SND_SEQ encrypted as Checksum2 does, and an 8-byte SGN_CKSUM.
 */
class Rc4WrapToken extends WrapToken {

	// the message (token type 1), the framed token (2) or the token read (3)
	private byte[] token;

	protected Rc4WrapToken(int tokenType, byte[] iToken, int offset, int len,
			MessageProp msgProp, int seqNumber, boolean conf,
			EncryptionKey key, CryptoSuite suite) throws GSSException {
		super(tokenType, msgProp, seqNumber, conf, key, suite);
		if (iToken == null || iToken.length - offset < len) {
			I18NException.throwGSSException(GSSException.FAILURE, 0, "No token bytes at {0}, {1}",
					new Integer[] {new Integer(offset), new Integer(len)});
		}
		this.token = Arrays.copyOfRange(iToken, offset, offset + len);
	}

	protected Rc4WrapToken(int tokenType, MessageProp msgProp, int seqNumber,
			boolean conf, EncryptionKey key, CryptoSuite suite) throws GSSException {
		super(tokenType, msgProp, seqNumber, conf, key, suite);
	}

	private Rc4WrapToken(MessageProp msgProp, int seqNumber, boolean conf,
			EncryptionKey key, byte[] tokenBytes, ParsedHeader parsed, CryptoSuite suite)
			throws GSSException {
		super(3, msgProp, seqNumber, conf, key, parsed.payload(), parsed.checksum(), suite);
		this.token = tokenBytes;
	}

	@Override
	byte[] wrap() throws GSSException {
		if (tokenType != 1) {
			I18NException.throwGSSException(GSSException.UNAVAILABLE, 0, "Token type {0} cannot be wrapped",
					new Integer[] {new Integer(tokenType)});
		}
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] tokenBytes = buildTokenBytes();
			out.write(tokenBytes);
			// The checksum covers the header bytes and the message, and is keyed with the sequence
			// number. It must exist before SND_SEQ, whose key is derived from it.
			byte[] cksum = new TokenChecksum(tokenBytes, token, key, sequenceNumber, true).compute();
			out.write(new Checksum2(confidential, cksum, key).apply(sequenceNumber));
			out.write(cksum);
			return wrapHeader(out.toByteArray());
		} catch (GSSException g) {
			throw g;
		} catch (Exception e) {
			I18NException.throwGSSException(GSSException.FAILURE, 0, "Cannot wrap: {0}",
					new String[] {e.toString()});
			return null;
		}
	}

	@Override
	GssToken unwrap() throws GSSException {
		if (tokenType != 2) {
			I18NException.throwGSSException(GSSException.FAILURE, 0, "Token type {0} cannot be unwrapped",
					new Integer[] {new Integer(tokenType)});
		}
		return decodeToken(unwrapHeader(token, 0, token.length));
	}

	/**
	 * Reads the token's fields and its sequence number.
	 */
	protected GssToken decodeToken(byte[] tokenBytes) throws GSSException {
		try {
			ParsedHeader parsed = parseToken(tokenBytes);
			// 4 is the algorithm id that the HMAC MD5 ARCFOUR SGN_ALG maps to.
			if (parsed.type() != 4) {
				I18NException.throwGSSException(GSSException.BAD_QOP, 0, "Not an RC4-HMAC token: {0}",
						new Integer[] {new Integer(parsed.type())});
			}
			// recover also fails with BAD_MIC when the direction bytes are not the peer's.
			int sequence = new Checksum2(confidential, parsed.payload(), key)
					.recover(parsed.encryptedSeq());
			// The message's checksum is not checked here; transform does that once the caller
			// gives the message. The token is never sealed, so privacy is false.
			return new Rc4WrapToken(new MessageProp(false), sequence, confidential, key,
					tokenBytes, parsed, selectAlgorithm(4, key));
		} catch (GSSException g) {
			throw g;
		} catch (Exception e) {
			I18NException.throwGSSException(GSSException.FAILURE, 0, "Cannot unwrap: {0}",
					new String[] {e.toString()});
			return null;
		}
	}

	@Override
	void transform(byte[] msgBuf, int aloffset, int mlen) throws GSSException {
		if (tokenType != 3) {
			I18NException.throwGSSException(GSSException.UNAVAILABLE, 0, "Token type {0} has no checksum",
					new Integer[] {new Integer(tokenType)});
		}
		byte[] mbuf = Arrays.copyOfRange(msgBuf, aloffset, aloffset + mlen);
		// Recomputes the checksum over the kept header bytes and the caller's message, with the
		// recovered sequence number, and compares it with the received SGN_CKSUM.
		if (!new TokenChecksum(checksum, mbuf, key, sequenceNumber, true).parse().matches(data)) {
			I18NException.throwGSSException(GSSException.BAD_MIC, 0, "The message's checksum differs");
		}
	}

	@Override
	byte[] encode() throws GSSException {
		if (tokenType != 3) {
			I18NException.throwGSSException(GSSException.UNAVAILABLE, 0, "Token type {0} has no payload",
					new Integer[] {new Integer(tokenType)});
		}
		return token;
	}
}
