package com.ibm.security.krb5;

import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;

import java.io.IOException;

import org.apache.kerby.kerberos.kerb.crypto.EncTypeHandler;
import org.apache.kerby.kerberos.kerb.crypto.EncryptionHandler;

/**
 * EncryptedData (RFC 4120 5.2.9): cipher text of an encryption type,
 * with the key version that made it. The enctype crypto is Apache Kerby's.
 */
public class EncryptedData {

    private final int eType;
    private final Integer kvno;
    private final byte[] cipher;

    /** Encrypts plain with the key, for the key usage. */
    public EncryptedData(EncryptionKey key, byte[] plain, int usage)
            throws KrbException {
        this(key, plain, null, usage);
    }

    /** Encrypts plain with the key, for the key usage, from the iv when one is given. */
    public EncryptedData(EncryptionKey key, byte[] plain, byte[] iv, int usage)
            throws KrbException {
        eType = key.getEType();
        kvno = key.getKeyVersionNumber();
        try {
            EncTypeHandler handler = handler(eType);
            cipher = iv == null ? handler.encrypt(plain, key.getBytes(), usage)
                    : handler.encrypt(plain, key.getBytes(), iv.clone(), usage);
        } catch (org.apache.kerby.kerberos.kerb.KrbException e) {
            throw (KrbException) new KrbException(e.getMessage(), 31).initCause(e);
        }
    }

    public EncryptedData(DerValue encoding) throws IOException {
        int type = 0;
        Integer version = null;
        byte[] bytes = null;
        for (DerValue field : new DerInputStream(encoding.toByteArray()).getSequence(3)) {
            if (field.isContextSpecific((byte) 0)) {
                type = field.getData().getInteger();
            } else if (field.isContextSpecific((byte) 1)) {
                version = field.getData().getInteger();
            } else if (field.isContextSpecific((byte) 2)) {
                bytes = field.getData().getOctetString();
            }
        }
        eType = type;
        kvno = version;
        cipher = bytes;
    }

    /** The enctype handler of Kerby's kerb-crypto for the etype. */
    static EncTypeHandler handler(int eType) throws KrbException {
        try {
            EncTypeHandler handler = EncryptionHandler.getEncHandler(eType);
            if (handler != null) {
                return handler;
            }
        } catch (org.apache.kerby.kerberos.kerb.KrbException | IllegalArgumentException e) {
            // not served
        }
        throw new KrbException("etype " + eType, 14);
    }

    /** Decrypts with the key for the key usage; a wrong key or changed data gives code 31. */
    public byte[] decrypt(EncryptionKey key, int usage) throws KrbException {
        try {
            return handler(eType).decrypt(cipher, key.getBytes(), usage);
        } catch (org.apache.kerby.kerberos.kerb.KrbException e) {
            throw (KrbException) new KrbException(e.getMessage(), 31).initCause(e);
        }
    }

    public int getEType() {
        return eType;
    }

    /** The cipher text. */
    public byte[] getBytes() {
        return cipher.clone();
    }

    public byte[] asn1Encode() {
        DerOutputStream fields = new DerOutputStream()
                .putExplicit(0, new DerOutputStream().putInteger(eType));
        if (kvno != null) {
            fields.putExplicit(1, new DerOutputStream().putInteger(kvno));
        }
        fields.putExplicit(2, new DerOutputStream().putOctetString(cipher));
        return new DerOutputStream().putSequence(fields).toByteArray();
    }

    /** True for RC4-HMAC (23) and its export form (24). */
    public static boolean isRc4HMacEncType(int eType) {
        return eType == 23 || eType == 24;
    }

    /** True for the single DES types: des-cbc-crc (1), des-cbc-md4 (2), des-cbc-md5 (3). */
    public static boolean isDesEncType(int eType) {
        return eType >= 1 && eType <= 3;
    }
}
