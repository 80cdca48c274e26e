package com.ibm.security.krb5.internal;

import com.ibm.security.krb5.KrbException;

/**
 * A KRB_AP_ERR failure (RFC 4120 7.5.9), such as 31 (integrity check
 * failed) or 41 (message modified).
 */
public class KrbApErrException extends KrbException {

    private static final long serialVersionUID = 1L;

    public KrbApErrException(int returnCode) {
        super(returnCode);
    }
}
