package com.ibm.security.krb5.internal.crypto;

import com.ibm.security.krb5.EncryptionKey;
import com.ibm.security.krb5.KrbException;
import com.ibm.security.krb5.internal.Config;
import com.ibm.security.krb5.internal.KrbApErrException;

import java.security.MessageDigest;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;

import org.apache.kerby.kerberos.kerb.type.base.EncryptionType;

/**
 * An encryption type: its sizes and its encrypt and decrypt, over a buffer
 * laid out as confounder, checksum, data. Also the lists of etypes that
 * the configuration names.
 */
public abstract class CryptoType {

    /** aes256-cts-hmac-sha1-96, aes128-cts-hmac-sha1-96, des3-cbc-sha1-kd, rc4-hmac. */
    private static final int[] DEFAULT_ETYPES = {18, 17, 16, 23};

    public abstract int eType();

    public abstract int confounderSize();

    public abstract int minimumPadSize();

    public abstract int blockSize();

    public abstract byte[] calculateChecksum(byte[] data, int size)
            throws KrbCryptoException;

    public abstract int checksumSize();

    public abstract int checksumType();

    public abstract int keyType();

    public abstract int keySize();

    public abstract byte[] encrypt(byte[] data, byte[] key)
            throws KrbCryptoException;

    public abstract byte[] encrypt(byte[] data, byte[] key, byte[] ivec)
            throws KrbCryptoException;

    public abstract byte[] encrypt(byte[] data, byte[] key, int usage)
            throws KrbCryptoException;

    public abstract void decrypt(byte[] cipher, byte[] key)
            throws KrbApErrException, KrbCryptoException;

    public abstract void decrypt(byte[] cipher, byte[] key, byte[] ivec)
            throws KrbApErrException, KrbCryptoException;

    public abstract void decrypt(byte[] cipher, byte[] key, int usage)
            throws KrbApErrException, KrbCryptoException;

    public int checksumOffset() {
        return confounderSize();
    }

    public int dataOffset() {
        return confounderSize() + checksumSize();
    }

    /** True when the checksum in the buffer is that of the buffer with its checksum zeroed. */
    public boolean isChecksumValid(byte[] data) throws KrbCryptoException {
        byte[] copy = data.clone();
        byte[] received = Arrays.copyOfRange(copy, checksumOffset(), dataOffset());
        Arrays.fill(copy, checksumOffset(), dataOffset(), (byte) 0);
        return MessageDigest.isEqual(received, calculateChecksum(copy, copy.length));
    }

    /**
     * The etypes that libdefaults lists under the name, by name or number,
     * else aes256-cts, aes128-cts, des3-cbc-sha1, rc4-hmac.
     */
    public static int[] getETypes(String configName) {
        Set<Integer> eTypes = new LinkedHashSet<>();
        try {
            String list = Config.getInstance().get("libdefaults", configName);
            for (String name : list == null ? new String[0] : list.split("[\\s,]+")) {
                EncryptionType type = name.matches("\\d+")
                        ? EncryptionType.fromValue(Integer.valueOf(name))
                        : EncryptionType.fromName(name);
                if (type != EncryptionType.NONE) {
                    eTypes.add(type.getValue());
                }
            }
        } catch (KrbException e) {
            // the defaults apply
        }
        return eTypes.isEmpty() ? DEFAULT_ETYPES.clone()
                : eTypes.stream().mapToInt(Integer::intValue).toArray();
    }

    /** The etypes of getETypes(configName) that one of the keys has. */
    public static int[] getETypesForKeys(String configName, EncryptionKey[] keys) {
        return Arrays.stream(getETypes(configName))
                .filter(eType -> EncryptionKey.findKey(eType, keys) != null)
                .toArray();
    }
}
