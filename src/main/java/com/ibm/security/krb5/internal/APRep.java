/*
 * Decodes an AP-REP from DER and encodes it back. The constructor checks application tag 15, then
 * takes the encrypted part from context field [2]. asn1Encode writes pvno 5, msg-type 15 and that
 * part.
 */
package com.ibm.security.krb5.internal;

import com.ibm.security.krb5.EncryptedData;
import com.ibm.security.krb5.KrbException;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;

import java.io.IOException;

/**
 * AP-REP (RFC 4120 5.5.2): [APPLICATION 15] the part encrypted under the
 * session key (EncAPRepPart).
 */
public class APRep {

    public final EncryptedData encPart;

    public APRep(byte[] encoding) throws KrbException, IOException {
        DerValue value = new DerValue(encoding);
        if (!value.isApplication((byte) 15)) {
            throw new KrbApErrException(40);
        }
        EncryptedData part = null;
        // Fields are matched by context tag, so their order does not matter. Fields [0] and [1]
        // are read but ignored, and a repeated [2] keeps the last one.
        for (DerValue field : value.getData().getSequence(3)) {
            if (field.isContextSpecific((byte) 2)) {
                part = new EncryptedData(field.getData().getDerValue());
            }
        }
        if (part == null) {
            throw new IOException("Incomplete AP-REP");
        }
        encPart = part;
    }

    public byte[] asn1Encode() {
        // pvno and msg-type are always written as 5 and 15, whatever the decoded input carried.
        DerOutputStream seq = new DerOutputStream().putSequence(new DerOutputStream()
                .putExplicit(0, new DerOutputStream().putInteger(5))
                .putExplicit(1, new DerOutputStream().putInteger(15))
                .putExplicit(2, encPart.asn1Encode()));
        return new DerOutputStream().putApplication(15, seq).toByteArray();
    }
}
