/*
 * Decodes a KRB-CRED message carrying tickets and their encrypted key part, and encodes it back.
 * Decoding checks application tag 22, then collects the ticket list from field [2] and the
 * encrypted part from [3], failing if either is absent. Encoding writes pvno 5, msg-type 22 and
 * both fields.
 */
package com.ibm.security.krb5.internal;

import com.ibm.security.krb5.Asn1Exception;
import com.ibm.security.krb5.EncryptedData;
import com.ibm.security.krb5.KrbException;
import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * KRB-CRED (RFC 4120 5.8.1): [APPLICATION 22] tickets, and the part that
 * holds their keys (EncKrbCredPart), encrypted.
 */
public class KRBCred {

    public final Ticket[] tickets;
    public final EncryptedData encPart;

    public KRBCred(byte[] encoding) throws KrbException, IOException {
        DerValue value = new DerValue(encoding);
        // A wrong outer tag raises a Kerberos error with code 40, while missing fields raise an
        // IOException below.
        if (!value.isApplication((byte) 22)) {
            throw new KrbApErrException(40);
        }
        List<Ticket> tkts = null;
        EncryptedData part = null;
        for (DerValue field : value.getData().getSequence(4)) {
            if (field.isContextSpecific((byte) 2)) {
                tkts = new ArrayList<>();
                // Each element is parsed as a full Ticket. An empty list yields zero tickets,
                // which still counts as present for the check below.
                for (DerValue ticket : field.getData().getSequence(1)) {
                    tkts.add(new Ticket(ticket));
                }
            } else if (field.isContextSpecific((byte) 3)) {
                part = new EncryptedData(field.getData().getDerValue());
            }
        }
        if (tkts == null || part == null) {
            throw new IOException("Incomplete KRB-CRED");
        }
        // The list becomes a fixed array in the order the tickets were received.
        tickets = tkts.toArray(new Ticket[0]);
        encPart = part;
    }

    public byte[] asn1Encode() throws Asn1Exception {
        DerOutputStream list = new DerOutputStream();
        // Tickets are written in array order, each already tagged, inside one SEQUENCE OF.
        for (Ticket ticket : tickets) {
            list.writeBytes(ticket.asn1Encode());
        }
        DerOutputStream seq = new DerOutputStream().putSequence(new DerOutputStream()
                .putExplicit(0, new DerOutputStream().putInteger(5))
                .putExplicit(1, new DerOutputStream().putInteger(22))
                .putExplicit(2, new DerOutputStream().putSequence(list))
                .putExplicit(3, encPart.asn1Encode()));
        return new DerOutputStream().putApplication(22, seq).toByteArray();
    }
}
