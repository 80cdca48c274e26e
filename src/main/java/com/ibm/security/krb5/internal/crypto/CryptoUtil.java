package com.ibm.security.krb5.internal.crypto;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.apache.kerby.kerberos.kerb.crypto.enc.provider.Rc4Provider;

/**
 * The pieces of RFC 4757's GSS tokens: RC4, HMAC, and their constants.
 */
public class CryptoUtil {

    /** "signaturekey" with its terminating zero, from which Ksign is made. */
    public static final byte[] signatureConstant =
            "signaturekey\0".getBytes(StandardCharsets.US_ASCII);

    /**
     * RC4 (arcfour) over len bytes of data from off, handed on to Kerby's
     * Rc4Provider; encrypting and decrypting are the same.
     */
    public static byte[] cipher(byte[] key, byte[] data, int off, int len,
            boolean encrypt) throws KrbCryptoException {
        byte[] out = Arrays.copyOfRange(data, off, off + len);
        try {
            if (encrypt) {
                new Rc4Provider().encrypt(key, out);
            } else {
                new Rc4Provider().decrypt(key, out);
            }
        } catch (org.apache.kerby.kerberos.kerb.KrbException e) {
            throw new KrbCryptoException(e.getMessage(), true);
        }
        return out;
    }

    /**
     * The HMAC of data with the key, by the given Mac's algorithm.
     */
    public static byte[] hmac(Mac mac, byte[] key, byte[] data) throws Exception {
        mac.init(new SecretKeySpec(key, mac.getAlgorithm()));
        return mac.doFinal(data);
    }

    /**
     * A message type or key usage as RFC 4757 puts it in a hash: 4 bytes,
     * little endian.
     */
    public static byte[] constantBytes(int n) {
        return new byte[] {(byte) n, (byte) (n >>> 8), (byte) (n >>> 16),
            (byte) (n >>> 24)};
    }
}
