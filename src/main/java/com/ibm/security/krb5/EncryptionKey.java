package com.ibm.security.krb5;

import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;

import java.io.IOException;
import java.util.Arrays;

/**
 * EncryptionKey (RFC 4120 5.2.9): a key of an encryption type, and the key
 * version where one is known.
 */
public class EncryptionKey implements Cloneable {

    private final int keyType;
    private byte[] keyValue;
    private final Integer kvno;

    public EncryptionKey(int keyType, byte[] keyValue) {
        this(keyValue, keyType, null);
    }

    public EncryptionKey(byte[] keyValue, int keyType, Integer kvno) {
        this.keyType = keyType;
        this.keyValue = keyValue.clone();
        this.kvno = kvno;
    }

    public EncryptionKey(DerValue encoding) throws IOException {
        int type = 0;
        for (DerValue field : new DerInputStream(encoding.toByteArray()).getSequence(2)) {
            if (field.isContextSpecific((byte) 0)) {
                type = field.getData().getInteger();
            } else if (field.isContextSpecific((byte) 1)) {
                keyValue = field.getData().getOctetString();
            }
        }
        keyType = type;
        kvno = null;
    }

    /**
     * Makes the key of the etype from a password, salted as snp says, else
     * by the principal's default salt.
     */
    public static EncryptionKey acquireSecretKey(PrincipalName cname,
            char[] password, int eType,
            com.ibm.security.krb5.internal.PAData.SaltAndParams snp)
            throws KrbException {
        String salt = snp != null && snp.salt != null ? snp.salt : cname.getSalt();
        return acquireSecretKey(password, salt, eType, snp == null ? null : snp.params);
    }

    /** Makes the key of the etype from a password, a salt and the string-to-key parameters. */
    public static EncryptionKey acquireSecretKey(char[] password, String salt,
            int eType, byte[] s2kparams) throws KrbException {
        try {
            byte[] key = EncryptedData.handler(eType).str2key(new String(password),
                    salt, s2kparams);
            return new EncryptionKey(eType, key);
        } catch (org.apache.kerby.kerberos.kerb.KrbException e) {
            throw (KrbException) new KrbException(e.getMessage(), 14).initCause(e);
        }
    }

    /** The first key of the etype, or null. */
    public static EncryptionKey findKey(int eType, EncryptionKey[] keys) {
        for (EncryptionKey key : keys) {
            if (key.keyType == eType) {
                return key;
            }
        }
        return null;
    }

    public int getEType() {
        return keyType;
    }

    public byte[] getBytes() {
        return keyValue;
    }

    public Integer getKeyVersionNumber() {
        return kvno;
    }

    @Override
    public Object clone() {
        return new EncryptionKey(keyValue, keyType, kvno);
    }

    /** Overwrites the key bytes. */
    public void destroy() {
        Arrays.fill(keyValue, (byte) 0);
    }

    public byte[] asn1Encode() {
        return new DerOutputStream().putSequence(new DerOutputStream()
                .putExplicit(0, new DerOutputStream().putInteger(keyType))
                .putExplicit(1, new DerOutputStream().putOctetString(keyValue)))
                .toByteArray();
    }
}
