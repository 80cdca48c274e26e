/*
 * Holds the body of a KDC request and encodes it to DER for a request envelope. The constructor
 * stores its arguments, copying only the etype list. asn1Encode writes the fields in tag order and
 * skips optional ones that are null. The nonce is also exposed so a caller can read it back.
 */
package com.ibm.security.krb5.internal;

import com.ibm.security.krb5.EncryptedData;
import com.ibm.security.krb5.HostAddresses;
import com.ibm.security.krb5.KDCOptions;
import com.ibm.security.krb5.PrincipalName;
import com.ibm.security.util.DerOutputStream;

import java.math.BigInteger;

/**
 * KDC-REQ-BODY (RFC 4120 5.4.1): what a KDC request asks for.
 */
public class KDCReqBody {

    private final KDCOptions kdcOptions;
    private final PrincipalName cname;
    private final PrincipalName sname;
    private final KerberosTime from;
    private final KerberosTime till;
    private final KerberosTime rtime;
    private final int nonce;
    private final int[] eType;
    private final HostAddresses addresses;
    private final EncryptedData encAuthorizationData;
    private final Ticket[] additionalTickets;

    public KDCReqBody(KDCOptions options, PrincipalName cname,
            PrincipalName sname, KerberosTime from, KerberosTime till,
            KerberosTime rtime, int nonce, int[] eTypes,
            HostAddresses addresses, EncryptedData encAuthorizationData,
            Ticket[] additionalTickets) {
        this.kdcOptions = options;
        this.cname = cname;
        this.sname = sname;
        this.from = from;
        this.till = till;
        this.rtime = rtime;
        this.nonce = nonce;
        // Cloning keeps later changes to the caller's array out of the request; a null array
        // throws here.
        this.eType = eTypes.clone();
        this.addresses = addresses;
        this.encAuthorizationData = encAuthorizationData;
        this.additionalTickets = additionalTickets;
    }

    public int getNonce() {
        return nonce;
    }

    /** The body; the realm is the client's, else the server's. */
    public byte[] asn1Encode() {
        DerOutputStream fields = new DerOutputStream()
                .putExplicit(0, kdcOptions.asn1Encode());
        if (cname != null) {
            fields.putExplicit(1, cname.asn1Encode());
        }
        // The realm field is always written: the client's realm when a client name with a realm is
        // given, otherwise the server's. So sname must be non-null when cname is null or has no
        // realm.
        String realm = cname != null && cname.getRealm() != null
                ? cname.getRealmAsString() : sname.getRealmAsString();
        fields.putExplicit(2, new DerOutputStream().putGeneralString(realm));
        if (sname != null) {
            fields.putExplicit(3, sname.asn1Encode());
        }
        if (from != null) {
            fields.putExplicit(4, from.asn1Encode());
        }
        // till is always written, so it must be non-null.
        fields.putExplicit(5, till.asn1Encode());
        if (rtime != null) {
            fields.putExplicit(6, rtime.asn1Encode());
        }
        // The nonce is written as an unsigned 32-bit value, so an int of -2 becomes 4294967294 and
        // the INTEGER stays non-negative.
        fields.putExplicit(7, new DerOutputStream()
                .putInteger(BigInteger.valueOf(nonce & 0xffffffffL)));
        // Etypes are written in the caller's order; an empty array gives an empty sequence.
        DerOutputStream types = new DerOutputStream();
        for (int type : eType) {
            types.putInteger(type);
        }
        fields.putExplicit(8, new DerOutputStream().putSequence(types));
        if (addresses != null) {
            fields.putExplicit(9, addresses.asn1Encode());
        }
        if (encAuthorizationData != null) {
            fields.putExplicit(10, encAuthorizationData.asn1Encode());
        }
        // Each ticket supplies its own application-tagged encoding, and these are concatenated
        // inside one SEQUENCE OF.
        if (additionalTickets != null) {
            DerOutputStream tickets = new DerOutputStream();
            for (Ticket ticket : additionalTickets) {
                tickets.writeBytes(ticket.asn1Encode());
            }
            fields.putExplicit(11, new DerOutputStream().putSequence(tickets));
        }
        return new DerOutputStream().putSequence(fields).toByteArray();
    }
}
