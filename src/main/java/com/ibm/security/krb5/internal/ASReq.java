/*
 * Encodes an AS-REQ for sending: optional pre-authentication data and the request body, with pvno
 * 5 and msg-type 10 under application tag 10. The body is kept so callers can read it back, such
 * as its nonce.
 */
package com.ibm.security.krb5.internal;

import com.ibm.security.util.DerOutputStream;

/**
 * AS-REQ (RFC 4120 5.4.1): [APPLICATION 10] a KDC-REQ of message type 10.
 */
public class ASReq {

    private final PAData[] pAData;
    private final KDCReqBody reqBody;

    public ASReq(PAData[] pAData, KDCReqBody reqBody) {
        this.pAData = pAData;
        this.reqBody = reqBody;
    }

    public KDCReqBody getReqBody() {
        return reqBody;
    }

    public byte[] asn1Encode() {
        DerOutputStream fields = new DerOutputStream()
                .putExplicit(1, new DerOutputStream().putInteger(5))
                .putExplicit(2, new DerOutputStream().putInteger(10));
        // With null pre-auth data, field [3] is left out; an empty array still writes an empty
        // sequence.
        if (pAData != null) {
            DerOutputStream pa = new DerOutputStream();
            for (PAData data : pAData) {
                // Each PAData encodes its own SEQUENCE, so the bytes are simply concatenated
                // inside the SEQUENCE OF.
                pa.writeBytes(data.asn1Encode());
            }
            fields.putExplicit(3, new DerOutputStream().putSequence(pa));
        }
        fields.putExplicit(4, reqBody.asn1Encode());
        return new DerOutputStream().putApplication(10,
                new DerOutputStream().putSequence(fields)).toByteArray();
    }
}
