package com.ibm.security.krb5.internal.crypto;

import com.ibm.security.jgss.i18n.PropertyResource;
import com.ibm.security.krb5.KrbException;

/**
 * A failure of the Kerberos crypto (code 60, generic error).
 */
public class KrbCryptoException extends KrbException {

    private static final long serialVersionUID = 1L;

    /** The message of the key, with its arguments. */
    public KrbCryptoException(String key, Object[] args) {
        super(PropertyResource.getGeneralInstance().getString(key, args), 60);
    }

    /** The message as given when literal, else the message of that key. */
    public KrbCryptoException(String message, boolean literal) {
        super(literal ? message : PropertyResource.getGeneralInstance().getString(message), 60);
    }
}
