/*
 * Decodes a ticket from DER and encodes it back, keeping the service principal with its realm and
 * the encrypted part. Decoding checks application tag 1, collects the realm, name and encrypted
 * part by context tag, and requires all three. Encoding writes tkt-vno 5 and takes the realm from
 * the principal.
 */
package com.ibm.security.krb5.internal;

import com.ibm.security.krb5.EncryptedData;
import com.ibm.security.krb5.PrincipalName;
import com.ibm.security.krb5.Realm;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;

import java.io.IOException;

/**
 * Ticket (RFC 4120 5.3): [APPLICATION 1] the service's realm and name, and
 * the part encrypted for the service.
 */
public class Ticket {

    public final PrincipalName sname;
    public final EncryptedData encPart;

    public Ticket(byte[] encoding) throws IOException {
        this(new DerValue(encoding));
    }

    public Ticket(DerValue encoding) throws IOException {
        if (!encoding.isApplication((byte) 1)) {
            throw new IOException("Not a Ticket");
        }
        DerValue name = null;
        String realm = null;
        EncryptedData part = null;
        // Field [0], the ticket version, is not checked. The name is kept as raw DER until the
        // realm is known, so the two can form one PrincipalName.
        for (DerValue field : encoding.getData().getSequence(4)) {
            if (field.isContextSpecific((byte) 1)) {
                realm = field.getData().getGeneralString();
            } else if (field.isContextSpecific((byte) 2)) {
                name = field.getData().getDerValue();
            } else if (field.isContextSpecific((byte) 3)) {
                part = new EncryptedData(field.getData().getDerValue());
            }
        }
        if (name == null || realm == null || part == null) {
            throw new IOException("Incomplete Ticket");
        }
        // A realm that Realm rejects, such as an empty one or one with a slash, is rethrown as an
        // IOException with the cause kept, like the other decoding failures.
        try {
            sname = new PrincipalName(name, new Realm(realm));
        } catch (RealmException e) {
            throw new IOException(e.getMessage(), e);
        }
        encPart = part;
    }

    public byte[] asn1Encode() {
        // Field [1] is rebuilt from the principal's realm string, not copied from the original
        // bytes.
        DerOutputStream seq = new DerOutputStream().putSequence(new DerOutputStream()
                .putExplicit(0, new DerOutputStream().putInteger(5))
                .putExplicit(1, new DerOutputStream().putGeneralString(sname.getRealmAsString()))
                .putExplicit(2, sname.asn1Encode())
                .putExplicit(3, encPart.asn1Encode()));
        return new DerOutputStream().putApplication(1, seq).toByteArray();
    }
}
