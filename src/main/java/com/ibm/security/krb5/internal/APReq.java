/*
 * Models an AP-REQ, built either from its three parts or from DER bytes, and encodes it back.
 * Decoding checks application tag 14 and collects the options, ticket and encrypted authenticator
 * by context tag. It fails unless all three are present. Encoding writes pvno 5, msg-type 14 and
 * the same three fields in tag order.
 */
package com.ibm.security.krb5.internal;

import com.ibm.security.krb5.EncryptedData;
import com.ibm.security.krb5.KrbException;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;

import java.io.IOException;

/**
 * AP-REQ (RFC 4120 5.5.1): [APPLICATION 14] the options, the ticket, and the
 * authenticator encrypted under the ticket's session key.
 */
public class APReq {

    public final APOptions apOptions;
    public final Ticket ticket;
    public final EncryptedData authenticator;

    public APReq(APOptions apOptions, Ticket ticket, EncryptedData authenticator) {
        this.apOptions = apOptions;
        this.ticket = ticket;
        this.authenticator = authenticator;
    }

    public APReq(byte[] encoding) throws KrbException, IOException {
        DerValue value = new DerValue(encoding);
        // A wrong outer tag is reported as a Kerberos error with code 40, not as an IOException
        // like a missing field below.
        if (!value.isApplication((byte) 14)) {
            throw new KrbApErrException(40);
        }
        APOptions options = null;
        Ticket tkt = null;
        EncryptedData auth = null;
        for (DerValue field : value.getData().getSequence(5)) {
            if (field.isContextSpecific((byte) 2)) {
                // The options arrive as an unaligned bit string, and APOptions pads them to at
                // least 32 flags.
                options = new APOptions(field.getData().getUnalignedBitString());
            } else if (field.isContextSpecific((byte) 3)) {
                tkt = new Ticket(field.getData().getDerValue());
            } else if (field.isContextSpecific((byte) 4)) {
                auth = new EncryptedData(field.getData().getDerValue());
            }
        }
        // The pvno and msg-type fields [0] and [1] are skipped, so only these three fields are
        // required.
        if (options == null || tkt == null || auth == null) {
            throw new IOException("Incomplete AP-REQ");
        }
        apOptions = options;
        ticket = tkt;
        authenticator = auth;
    }

    public byte[] asn1Encode() {
        DerOutputStream seq = new DerOutputStream().putSequence(new DerOutputStream()
                .putExplicit(0, new DerOutputStream().putInteger(5))
                .putExplicit(1, new DerOutputStream().putInteger(14))
                .putExplicit(2, apOptions.asn1Encode())
                .putExplicit(3, ticket.asn1Encode())
                .putExplicit(4, authenticator.asn1Encode()));
        return new DerOutputStream().putApplication(14, seq).toByteArray();
    }
}
