package com.ibm.security.krb5.internal;

import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;

import java.io.IOException;

/**
 * KRB-ERROR (RFC 4120 5.9.1): [APPLICATION 30] the error a KDC or server
 * reports, with its code, text and data.
 */
public class KRBError {

    public int errorCode;
    public String eText;
    public byte[] eData;

    /** The fields as received, for encoding again. */
    private final DerValue[] fields;

    public KRBError(byte[] encoding) throws IOException {
        this(new DerValue(encoding));
    }

    public KRBError(DerValue encoding) throws IOException {
        if (!encoding.isApplication((byte) 30)) {
            throw new IOException("Not a KRB-ERROR");
        }
        fields = encoding.getData().getSequence(13);
        errorCode = -1;
        for (DerValue field : fields) {
            if (field.isContextSpecific((byte) 6)) {
                errorCode = field.getData().getInteger();
            } else if (field.isContextSpecific((byte) 11)) {
                eText = field.getData().getGeneralString();
            } else if (field.isContextSpecific((byte) 12)) {
                eData = field.getData().getOctetString();
            }
        }
        if (errorCode < 0) {
            throw new IOException("KRB-ERROR without error-code");
        }
    }

    /** The METHOD-DATA that e-data holds (such as ETYPE-INFO2 after code 25), or null. */
    public PAData[] getPA() {
        try {
            return eData == null ? null : PAData.parseSequence(new DerInputStream(eData));
        } catch (IOException e) {
            return null;
        }
    }

    public byte[] asn1Encode() {
        return new DerOutputStream().putApplication(30,
                new DerOutputStream().putSequence(fields)).toByteArray();
    }
}
