/*
 * Wraps and unwraps the RFC 1964 wrap token for DES3 and single-DES keys. wrapType is 1 for a
 * message to wrap, 2 for received bytes to unwrap and 3 for a message that decodeToken recovered,
 * and each operation checks it first. wrap pads the message, checksums it with the header,
 * encrypts the sequence number under that checksum, and seals the data when privacy is asked.
 * decodeToken reverses these steps, checking the checksum before it strips the confounder and the
 * padding.
 */
package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.krb5.EncryptionKey;
import com.ibm.security.krb5.internal.crypto.Des3EType;
import com.ibm.security.krb5.internal.crypto.RandomBytesSource;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

import javax.crypto.Cipher;

import org.apache.kerby.kerberos.kerb.crypto.enc.provider.DesProvider;
import org.ietf.jgss.GSSException;
import org.ietf.jgss.MessageProp;

/**
 * The RFC 1964 wrap token of DES3 (and single DES) keys: the header, SND_SEQ
 * (Krb5TokenCrypto), SGN_CKSUM (TokenChecksum) and the data: 8 random bytes,
 * the message and 1 to 8 pad bytes of the pad's length, CBC-encrypted with a
 * zero IV when the message is sealed (DES3: the key; DES: the key XOR F0).
 */
class DefaultWrapToken extends BaseToken {

	/**
	 * A token of the message (type 1 or 3) or of the received bytes (type 2).
	 */
	protected DefaultWrapToken(int wrapType, byte[] msg, int offset, int length,
			MessageProp prop, int mode, boolean confidential, EncryptionKey key,
			CryptoSuite tokenAlgorithm) throws GSSException {
		super(wrapType, prop, mode, confidential, key, tokenAlgorithm);
		// Rejects a null array, or a range that runs past the array's end.
		if (msg == null || msg.length - offset < length) {
			I18NException.throwGSSException(GSSException.FAILURE, 0, "No token bytes at {0}, {1}",
					new Integer[] {new Integer(offset), new Integer(length)});
		}
		buffer = Arrays.copyOfRange(msg, offset, offset + length);
	}

	protected DefaultWrapToken(int wrapType, MessageProp prop, int mode,
			boolean confidential, EncryptionKey key, CryptoSuite tokenAlgorithm)
			throws GSSException {
		super(wrapType, prop, mode, confidential, key, tokenAlgorithm);
	}

	/**
	 * Returns the message of a received token.
	 */
	@Override
	byte[] getWrappedToken() throws GSSException {
		if (wrapType != 3) {
			I18NException.throwGSSException(GSSException.FAILURE, 0, "Token type {0} holds no message",
					new Integer[] {new Integer(wrapType)});
		}
		return buffer;
	}

	@Override
	byte[] wrap() throws GSSException {
		if (wrapType != 1) {
			I18NException.throwGSSException(GSSException.FAILURE, 0, "Token type {0} cannot be wrapped",
					new Integer[] {new Integer(wrapType)});
		}
		try {
			// The pad is 1 to 8 bytes and never 0, so the last byte always gives its length. 13
			// message bytes give pad 3 and 8 + 13 + 3 = 24 bytes; 16 give pad 8 and 32 bytes.
			int pad = 8 - buffer.length % 8;
			byte[] plain = new byte[8 + buffer.length + pad];
			System.arraycopy(RandomBytesSource.randomBytes(8), 0, plain, 0, 8);
			System.arraycopy(buffer, 0, plain, 8, buffer.length);
			Arrays.fill(plain, 8 + buffer.length, plain.length, (byte) pad);

			byte[] header = buildHeader();
			// The checksum covers the header and the padded plain text before sealing, so
			// decodeToken must unseal before it can check it.
			byte[] cksum = new TokenChecksum(header, plain, encryptionKey, mode, false).compute();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			out.write(header);
			// mode stands where the sequence number goes, and decodeToken puts the recovered
			// sequence number in that place. SND_SEQ is encrypted under the checksum, so the
			// checksum must come first.
			out.write(new Krb5TokenCrypto().encryptSeqNumber(mode, confidential, cksum, encryptionKey));
			out.write(cksum);
			out.write(messageProp.getPrivacy() ? seal(plain, Cipher.ENCRYPT_MODE) : plain);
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
		if (wrapType != 2) {
			I18NException.throwGSSException(GSSException.FAILURE, 0, "Token type {0} cannot be unwrapped",
					new Integer[] {new Integer(wrapType)});
		}
		return decodeToken(unwrapHeader(buffer, 0, buffer.length));
	}

	/**
	 * Checks a received token and returns the token of its message.
	 */
	protected GssToken decodeToken(byte[] tokenBytes) throws GSSException {
		try {
			ParsedToken parsed = parseToken(tokenBytes);
			int type = parsed.getType();
			// SGN_ALG must name this key's algorithm. SEAL_ALG must be DES (6), DES3 (8) or none
			// (9), so RC4 (7) is refused.
			if (parsed.getVersion() != tokenAlgorithm.getAlgorithmId()
					|| (type != 6 && type != 8 && type != 9)) {
				I18NException.throwGSSException(GSSException.BAD_QOP, 0, "Token algorithm {0}, {1} is not this key''s",
						new Integer[] {new Integer(parsed.getVersion()), new Integer(type)});
			}
			int sequence = new Krb5TokenCrypto().decryptSeqNumber(parsed.getSequenceBytes(),
					confidential, parsed.getChecksum(), encryptionKey);
			boolean privacy = type != 9;
			byte[] plain = privacy ? seal(parsed.getEncrypted(), Cipher.DECRYPT_MODE) : parsed.getEncrypted();
			if (!new TokenChecksum(parsed.getHeader(), plain, encryptionKey, sequence, false)
					.parse().matches(parsed.getChecksum())) {
				I18NException.throwGSSException(GSSException.BAD_MIC, 0, "The token's checksum differs");
			}
			// Read only after the checksum matched. It strips the 8-byte confounder and as many
			// trailing bytes as the last byte says, so 24 bytes ending in 3 leave bytes 8 to 20,
			// the 13-byte message.
			byte[] msg = Arrays.copyOfRange(plain, 8, plain.length - plain[plain.length - 1]);
			return new DefaultWrapToken(3, msg, 0, msg.length, new MessageProp(privacy), sequence,
					confidential, encryptionKey, selectAlgorithm(type, encryptionKey));
		} catch (GSSException g) {
			throw g;
		} catch (Exception e) {
			I18NException.throwGSSException(GSSException.FAILURE, 0, "Cannot unwrap: {0}",
					new String[] {e.toString()});
			return null;
		}
	}

	private byte[] seal(byte[] data, int opmode) throws Exception {
		byte[] keyBytes = encryptionKey.getBytes();
		// Etype 16 uses the key as is, for DES3-CBC with a zero IV. Any other etype takes the DES
		// path, with every key byte XORed with F0, working on a clone of the data.
		if (encryptionKey.getEType() == 16) {
			return Des3EType.des3encrypt(data, new byte[8], keyBytes, opmode);
		}
		byte[] desKey = keyBytes.clone();
		for (int i = 0; i < desKey.length; i++) {
			desKey[i] ^= (byte) 0xf0;
		}
		byte[] out = data.clone();
		if (opmode == Cipher.ENCRYPT_MODE) {
			new DesProvider().encrypt(desKey, out);
		} else {
			new DesProvider().decrypt(desKey, out);
		}
		return out;
	}
}
