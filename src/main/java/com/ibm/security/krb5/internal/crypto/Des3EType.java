package com.ibm.security.krb5.internal.crypto;

import javax.crypto.Cipher;

import org.apache.kerby.kerberos.kerb.crypto.enc.provider.Des3Provider;

/**
 * Triple DES (des3-cbc-sha1-kd, etype 16) in CBC mode without padding,
 * handed on to Apache Kerby's Des3Provider.
 */
public class Des3EType {

    /**
     * Encrypts (Cipher.ENCRYPT_MODE) or decrypts the whole blocks of input
     * with the 24-byte key, from the iv.
     */
    public static byte[] des3encrypt(byte[] input, byte[] iv, byte[] key,
            int opmode) throws KrbCryptoException {
        byte[] data = input.clone();
        try {
            if (opmode == Cipher.ENCRYPT_MODE) {
                new Des3Provider().encrypt(key, iv.clone(), data);
            } else {
                new Des3Provider().decrypt(key, iv.clone(), data);
            }
        } catch (org.apache.kerby.kerberos.kerb.KrbException e) {
            throw new KrbCryptoException(e.getMessage(), true);
        }
        return data;
    }
}
