package com.ibm.security.krb5.internal.crypto;

import com.ibm.security.krb5.internal.KrbApErrException;

import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.SecretKeySpec;

/**
 * Implements the arcfour-hmac-md5 encryption type.
 */
public final class ArcFourHmacEType extends CryptoType
{
    /**
     * Returns the etype for ArcFourHmacEType
     * @return the etype for ArcFourHmacEType
     */
    @Override
    public int eType() {
       return 23;
    }

    /**
     * Returns the confounder size (in bytes).
     */
    @Override
    public int confounderSize() {
        return 8;
    }

    @Override
    public int minimumPadSize() {
        return 0;
    }

    @Override
    public int blockSize() {
        return 0;
    }

    // the MD5 digest of the first size bytes of data
    @Override
    public byte[] calculateChecksum(byte[] data, int size) throws KrbCryptoException {
        try {
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            md5.update(data, 0, size);
            return md5.digest();
        } catch (Exception e) {
            throw new KrbCryptoException(e.getMessage(), true);
        }
    }

    @Override
    public int checksumSize() {
        return 16;
    }

    @Override
    public int checksumType() {
        // no checksum type applies; a dummy value is returned
        return -1;
    }

    /**
     * Returns the key type.
     */
    @Override
    public int keyType() {
       return 1;
    }

    /**
     * Returns the key size (in bytes).
     */
    @Override
    public int keySize() {
       return 8;
    }

    // public methods
    // encrypts plaintext data
    // uses the specified key, the iv is ignored
    @Override
    public byte[] encrypt(byte[] inBuf, byte[] key, byte[] iv) throws KrbCryptoException {
       return encrypt(inBuf, key);
    }

    // decrypts ciphertext data
    // uses the specified key, the iv is ignored
    @Override
    public void decrypt(byte[] inBuf, byte[] key, byte[] iv) throws KrbApErrException, KrbCryptoException {
       decrypt(inBuf, key);
    }

    // public methods
    @Override
    public byte[] encrypt(byte[] inBuf, byte[] key) throws KrbCryptoException {
       byte[] tempBuf = new byte[inBuf.length +
                             confounderSize() +
                             checksumSize()];
       byte[] confBuf = RandomBytesSource.randomBytes(confounderSize());
       System.arraycopy(confBuf, 0, tempBuf, 0, confounderSize());
       System.arraycopy(inBuf, 0, tempBuf, dataOffset(), inBuf.length);
       byte[] chksumBuf = calculateChecksum(tempBuf, tempBuf.length);
       System.arraycopy(chksumBuf, 0, tempBuf, checksumOffset(),
                       checksumSize());

       return runCipher(tempBuf, key, true);
    }

    // public methods
    @Override
    public void decrypt(byte[] inBuf, byte[] key) throws KrbApErrException, KrbCryptoException {
       byte[] data = runCipher(inBuf, key, false);

       System.arraycopy (data, 0, inBuf, 0, inBuf.length);

       if (!isChecksumValid(data))
          throw new KrbApErrException(31);
    }

    // Runs the cipher over the data using JCE classes
    private byte[] runCipher(byte[] inBuf, byte[] key, boolean encrypt)
       throws KrbCryptoException {
       Cipher cipher = null;
       try{
          cipher = Cipher.getInstance(strings[0]);
       }
       catch (Exception e) {
          throw new KrbCryptoException(strings[2], new String[] {e.getMessage()});
       }
       SecretKeySpec keyspec = new SecretKeySpec(key, strings[1]);
       SecretKey sKey;
       try {
          SecretKeyFactory factory = SecretKeyFactory.getInstance(strings[3]);
          sKey = factory.generateSecret(keyspec);
       } catch (Exception e) {
          throw new KrbCryptoException(e.getMessage(), true);
       }
       try {
          if (encrypt)
             cipher.init(Cipher.ENCRYPT_MODE, sKey);
          else
             cipher.init(Cipher.DECRYPT_MODE, sKey);
          return cipher.doFinal(inBuf);
       } catch (Exception _e) {
          throw new KrbCryptoException(_e.getMessage(), true);
       }
    }

    // public methods
    // encrypts plaintext data
    // uses the specified key
    @Override
    public byte[] encrypt(byte[] inBuf, byte[] key, int keyUsage) throws KrbCryptoException {
       return encrypt(inBuf, key);
    }

    // decrypts ciphertext data
    // uses the specified key
    @Override
    public void decrypt(byte[] inBuf, byte[] key, int keyUsage) throws KrbApErrException, KrbCryptoException {
       decrypt(inBuf, key);
    }
    private static final String[] strings;
 static {
    // the string table is stored XOR-masked with a five-character key
    String[] encoded = { "", "", "", "" };
    strings = new String[encoded.length];
    for (int n = 0; n < encoded.length; n++) {
      char[] list = encoded[n].toCharArray();
      int b = 0;
      if (list.length > 0) do {
        int mask;
        switch (b % 5) {
          case 0:
            mask = 91;
            break;
          case 1:
            mask = 40;
            break;
          case 2:
            mask = 90;
            break;
          case 3:
            mask = 86;
            break;
          default:
            mask = 87;
            break;
        }
        list[b] = (char) (list[b] ^ mask);
        b++;
      }
      while (b < list.length);
      strings[n] = new String(list).intern();
    }
  }
}
