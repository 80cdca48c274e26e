/*
 * Captures the current time when constructed and encodes it as a timestamp plus microseconds. The
 * GeneralizedTime keeps whole seconds, so the millisecond part times 1000 goes in field [1]:
 * 12.345 seconds gives 345000.
 */
package com.ibm.security.krb5.internal;

import com.ibm.security.util.DerOutputStream;

/**
 * PA-ENC-TS-ENC (RFC 4120 5.2.7.2): the client's time, now, for
 * encrypted-timestamp pre-authentication.
 */
public class PAEncTSEnc {

    private final KerberosTime pATimeStamp = KerberosTime.now();

    public byte[] asn1Encode() {
        return new DerOutputStream().putSequence(new DerOutputStream()
                .putExplicit(0, pATimeStamp.asn1Encode())
                .putExplicit(1, new DerOutputStream().putInteger(pATimeStamp.getMicroSeconds())))
                .toByteArray();
    }
}
