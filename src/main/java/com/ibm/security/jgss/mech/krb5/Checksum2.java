package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.krb5.EncryptionKey;
import com.ibm.security.krb5.internal.crypto.CryptoUtil;

import java.util.Arrays;

import org.ietf.jgss.GSSException;

/**
 * SND_SEQ of RFC 4757's tokens: the sequence number (4 bytes, big endian)
 * and the direction (4 bytes, 00 from the side whose flag is true and FF
 * from the other), RC4-encrypted with Kseq = HMAC(HMAC(key, 0), SGN_CKSUM).
 */
class Checksum2 {

	private final boolean confidential;

	private final byte[] checksum;

	private final EncryptionKey key;

	Checksum2(boolean confidential, byte[] checksum, EncryptionKey key) {
		this.confidential = confidential;
		this.checksum = checksum;
		this.key = key;
	}

	/**
	 * Returns SND_SEQ for the sequence number.
	 */
	byte[] apply(int sequenceNumber) throws Exception {
		byte[] plain = new byte[8];
		GssToken.writeIntBE4(sequenceNumber, plain);
		Arrays.fill(plain, 4, 8, confidential ? GssToken.ZERO_BYTE : GssToken.MINUS_ONE_BYTE);
		return CryptoUtil.cipher(seqKey(), plain, 0, plain.length, true);
	}

	/**
	 * Returns the sequence number of the peer's SND_SEQ, whose direction
	 * must be the other side's.
	 */
	int recover(byte[] sequenceBytes) throws Exception {
		byte[] plain = CryptoUtil.cipher(seqKey(), sequenceBytes, 0, sequenceBytes.length, false);
		byte fill = confidential ? GssToken.MINUS_ONE_BYTE : GssToken.ZERO_BYTE;
		for (int i = 4; i < 8; i++) {
			if (plain[i] != fill) {
				I18NException.throwGSSException(GSSException.BAD_MIC, 0,
						"The token's direction is not the peer's");
			}
		}
		return GssToken.readIntBE(plain);
	}

	private byte[] seqKey() throws Exception {
		return new KerberosCipher(key, checksum, 0).process();
	}
}
