/*
 * Decides whether a received type 2 token carries a Kerberos error and, if so, keeps its code,
 * text and data. The constructor does all the parsing, and the getters only return the stored
 * values, which stay at -1 and null for tokens that are not errors.
 */
package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.krb5.internal.KRBError;

public class Krb5TokenErrorUtil {
    final static int tokenType = 2;

    private Krb5Token parser = null;

    private KRBError krbError = null;
    public int errorCode = -1;
    public String eText = null;
    public byte[] eData = null;

    private boolean errorToken = false;

    /**
     * Unwraps the token and treats unwrap state 3 as an error token. Any exception, whether from
     * parsing or from reading the error, is rethrown through I18NException with errorKey and the
     * exception text.
     */
    public Krb5TokenErrorUtil(byte[] errToken, int offset, int len)
	throws Exception {
	try {
	    parser = new Krb5Token(tokenType, errToken, offset, len);
	    Krb5Token itr = (Krb5Token) parser.unwrap();
	    int state = itr.getState();
	    try {
		if (state == 3) {
		    krbError = itr.getKrbError();
		    errorToken = true;
		    errorCode = krbError.errorCode;
		    eText = krbError.eText;
		    eData = krbError.eData;
		    return;
		} 
	    } catch (Exception e) {
		throw e;
	    }
	    // Any state other than 3 leaves the error fields at their defaults.
	    errorToken = false;
	}catch (Exception e) {
	    I18NException.throwException(errorKey, new String[] {e.toString()});
	}
    }

    /**
     * @return true if this is an Error Token
     **/
    public final boolean isErrorToken() {
	return errorToken;
    }

    public final int getErrorCode() {
	return errorCode;
    }

    public final String getErrorString() {
	return eText;
    }

    public final byte[] getEData() {
	return eData;
    }

    /**
     * Message key for the wrapped exception, set by the static block below.
     */
    private static final String errorKey;

    static {
	// XOR-decodes the message key
	char[] chars = "".toCharArray();
	int pos = 0;
	if (chars.length > 0) do {
	    int mask;
	    switch (pos % 5) {
	    case 0:
	        mask = 93;
	        break;
	    case 1:
	        mask = 61;
	        break;
	    case 2:
	        mask = 10;
	        break;
	    case 3:
	        mask = 120;
	        break;
	    default:
	        mask = 121;
	        break;
	    }
	    chars[pos] = (char) (chars[pos] ^ mask);
	    pos++;
	} while (pos < chars.length);
	errorKey = new String(chars).intern();
    }
}
