package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.krb5.EncryptionKey;
import com.ibm.security.krb5.internal.crypto.CryptoUtil;

import org.apache.kerby.kerberos.kerb.crypto.cksum.provider.Md5Provider;
import org.apache.kerby.kerberos.kerb.crypto.util.Hmac;

/**
 * An RC4 key of RFC 4757's GSS tokens, HMAC MD5 (by Kerby) twice:
 * HMAC(HMAC(key, usage as 4 bytes little endian), data). Kcrypt is made
 * so from Klocal and the sequence number, Kseq from the key and SGN_CKSUM.
 */
class KerberosCipher {

	private final EncryptionKey key;

	private final byte[] data;

	private final int usage;

	KerberosCipher(EncryptionKey key, byte[] data, int usage) {
		this.key = key;
		this.data = data;
		this.usage = usage;
	}

	/**
	 * Returns the key.
	 */
	byte[] process() throws org.apache.kerby.kerberos.kerb.KrbException {
		byte[] first = Hmac.hmac(new Md5Provider(), key.getBytes(),
				CryptoUtil.constantBytes(usage));
		return Hmac.hmac(new Md5Provider(), first, data);
	}
}
