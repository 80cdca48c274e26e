package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.krb5.EncryptedData;
import com.ibm.security.krb5.EncryptionKey;

import java.io.ByteArrayOutputStream;
import java.security.MessageDigest;
import java.util.Arrays;

import org.apache.kerby.kerberos.kerb.crypto.CheckSumHandler;
import org.apache.kerby.kerberos.kerb.crypto.enc.provider.DesProvider;
import org.ietf.jgss.GSSException;

/**
 * SGN_CKSUM of an RFC 1964 token: a keyed checksum, by the key's etype, over
 * the 8 header bytes and the data (RFC 1964 1.2.1.1, 1.2.2; RFC 4757); the
 * sequence number is not part of it, it travels in SND_SEQ. DES3 keys give
 * HMAC SHA1 DES3-KD (20 bytes, key usage 23), RC4-HMAC keys RFC 4757's HMAC
 * MD5 (first 8 bytes; message type 15 for a MIC token, 13 for a wrap token),
 * single DES keys DES MAC MD5 (8 bytes).
 */
class TokenChecksum {

	private final byte[] header;

	private final byte[] data;

	private final EncryptionKey key;

	private final boolean mic;

	private byte[] value;

	TokenChecksum(byte[] header, byte[] data, EncryptionKey key, int sequence,
			boolean mic) {
		this.header = header;
		this.data = data;
		this.key = key;
		this.mic = mic;
	}

	/**
	 * Returns the checksum.
	 */
	byte[] compute() throws GSSException {
		ByteArrayOutputStream in = new ByteArrayOutputStream();
		in.writeBytes(header);
		in.writeBytes(data);
		byte[] input = in.toByteArray();
		int eType = key.getEType();
		try {
			if (eType == 16) {
				return CheckSumHandler.getCheckSumHandler(12)
						.checksumWithKey(input, key.getBytes(), 23);
			}
			if (EncryptedData.isRc4HMacEncType(eType)) {
				return Arrays.copyOf(CheckSumHandler.getCheckSumHandler(-138)
						.checksumWithKey(input, key.getBytes(), mic ? 15 : 13), 8);
			}
			// last block of the DES-CBC encryption of the MD5 hash, zero IV
			byte[] md5 = CheckSumHandler.getCheckSumHandler(7).checksum(input);
			new DesProvider().encrypt(key.getBytes(), md5);
			return Arrays.copyOfRange(md5, md5.length - 8, md5.length);
		} catch (org.apache.kerby.kerberos.kerb.KrbException e) {
			I18NException.throwGSSException(GSSException.FAILURE, 0,
					"Cannot compute the token checksum: {0}", new String[] {e.toString()});
			return null;
		}
	}

	/**
	 * Computes the checksum and keeps it for matches().
	 */
	TokenChecksum parse() throws GSSException {
		value = compute();
		return this;
	}

	/**
	 * Tells whether the received checksum is the one computed.
	 */
	boolean matches(byte[] received) {
		return MessageDigest.isEqual(value, received);
	}
}
