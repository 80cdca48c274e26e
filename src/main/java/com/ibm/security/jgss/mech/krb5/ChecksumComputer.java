package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.krb5.EncryptionKey;

import org.apache.kerby.kerberos.kerb.crypto.CheckSumHandler;
import org.apache.kerby.kerberos.kerb.crypto.EncryptionHandler;
import org.apache.kerby.kerberos.kerb.type.base.CheckSumType;
import org.ietf.jgss.GSSException;

/**
 * The keyed checksum of an RFC 4121 token (RFC 4121 4.2.4): the checksum type
 * of the key's etype (hmac-sha1-96-aes128 for etype 17, hmac-sha1-96-aes256
 * for 18) over the message followed by the token header, with the key usage.
 * Handed on to Apache Kerby's kerb-crypto.
 */
class ChecksumComputer {

    private final byte[] header;
    private final byte[] data;
    private final EncryptionKey key;
    private final int keyUsage;

    /**
     * @param header  the token header, checksummed after the data
     * @param data  the message
     * @param confidential  true from every caller; the checksum is keyed either way
     */
    ChecksumComputer(byte[] header, byte[] data, EncryptionKey key,
            boolean confidential, int keyUsage) {
        this.header = header;
        this.data = data;
        this.key = key;
        this.keyUsage = keyUsage;
    }

    byte[] compute() throws GSSException {
        byte[] input = new byte[data.length + header.length];
        System.arraycopy(data, 0, input, 0, data.length);
        System.arraycopy(header, 0, input, data.length, header.length);
        try {
            CheckSumType type = EncryptionHandler.getEncHandler(key.getEType()).checksumType();
            return CheckSumHandler.getCheckSumHandler(type)
                    .checksumWithKey(input, key.getBytes(), keyUsage);
        } catch (org.apache.kerby.kerberos.kerb.KrbException | IllegalArgumentException e) {
            I18NException.throwGSSException(GSSException.FAILURE, 0,
                    "Cannot compute the token checksum: {0}", new String[] {e.toString()});
            return null;
        }
    }
}
