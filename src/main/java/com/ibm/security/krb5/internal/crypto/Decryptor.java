package com.ibm.security.krb5.internal.crypto;

import org.apache.kerby.kerberos.kerb.crypto.EncTypeHandler;
import org.apache.kerby.kerberos.kerb.crypto.EncryptionHandler;

/**
 * Decrypts the cipher text of a sealed RFC 4121 wrap token, handed on to
 * Apache Kerby's kerb-crypto. The etype is the AES type of the key's length:
 * aes128-cts-hmac-sha1-96 (17) for 16 bytes, aes256-cts-hmac-sha1-96 (18) for 32.
 */
public class Decryptor {

    private byte[] plain;

    /**
     * Decrypts and checks the cipher text with the key for the key usage,
     * from ivec, or from the etype's initial vector when ivec is null.
     */
    public void decrypt(byte[] cipher, byte[] key, byte[] ivec, int usage)
            throws KrbCryptoException {
        if (key.length != 16 && key.length != 32) {
            throw new KrbCryptoException("no AES key of " + key.length + " bytes", true);
        }
        try {
            EncTypeHandler handler = EncryptionHandler.getEncHandler(key.length == 16 ? 17 : 18);
            plain = ivec == null ? handler.decrypt(cipher, key, usage)
                    : handler.decrypt(cipher, key, ivec.clone(), usage);
        } catch (org.apache.kerby.kerberos.kerb.KrbException e) {
            throw new KrbCryptoException(e.getMessage(), true);
        }
    }

    /** The plain text of the last decrypt (the callers pass null; the argument is not read). */
    public byte[] decryptedData(byte[] data) {
        return plain;
    }
}
