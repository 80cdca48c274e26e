package com.ibm.security.krb5;

import com.ibm.security.krb5.internal.KRBError;

/**
 * A Kerberos failure: its code is the error code of RFC 4120 (7.5.9) or
 * the library's own, and a KRB-ERROR that a KDC sent may come with it.
 */
public class KrbException extends Exception {

    private static final long serialVersionUID = 1L;

    private int returnCode;

    private KRBError error;

    public KrbException(int returnCode) {
        this(null, returnCode);
    }

    public KrbException(String message, int returnCode) {
        super((message == null || message.isEmpty() ? "" : message + " ")
                + "(Kerberos error " + returnCode + ")");
        this.returnCode = returnCode;
    }

    /** The failure that a KRB-ERROR from the KDC reports. */
    public KrbException(KRBError error) {
        this(error.eText, error.errorCode);
        this.error = error;
    }

    public int returnCode() {
        return returnCode;
    }

    /** The KRB-ERROR that came with this failure, or null. */
    public KRBError getError() {
        return error;
    }
}
