/*
 * Holds the fields of an authenticator and encodes them to DER; there is no decoder. The optional
 * parts (checksum, subkey, sequence number and authorization data) are each written only when
 * non-null. The realm for field [1] comes from the client name.
 */
package com.ibm.security.krb5.internal;

import com.ibm.security.krb5.Checksum;
import com.ibm.security.krb5.EncryptionKey;
import com.ibm.security.krb5.PrincipalName;
import com.ibm.security.util.DerOutputStream;

import java.math.BigInteger;

/**
 * Authenticator (RFC 4120 5.5.1): [APPLICATION 2] the client, a checksum,
 * the client's time, and optionally a subkey, a sequence number and
 * authorization data; sent encrypted in an AP-REQ.
 */
public class Authenticator {

    private final PrincipalName cname;
    private final Checksum cksum;
    private final int cusec;
    private final KerberosTime ctime;
    private final EncryptionKey subKey;
    private final Integer seqNumber;
    private final AuthorizationData authorizationData;

    public Authenticator(PrincipalName cname, Checksum cksum, int cusec,
            KerberosTime ctime, EncryptionKey subKey, Integer seqNumber,
            AuthorizationData authorizationData) {
        this.cname = cname;
        this.cksum = cksum;
        this.cusec = cusec;
        this.ctime = ctime;
        this.subKey = subKey;
        this.seqNumber = seqNumber;
        this.authorizationData = authorizationData;
    }

    public byte[] asn1Encode() {
        // Fields are added in ascending tag order, as the ASN.1 type defines them. The client's
        // realm goes in [1] and its name in [2], so cname must be non-null.
        DerOutputStream fields = new DerOutputStream()
                .putExplicit(0, new DerOutputStream().putInteger(5))
                .putExplicit(1, new DerOutputStream().putGeneralString(cname.getRealmAsString()))
                .putExplicit(2, cname.asn1Encode());
        if (cksum != null) {
            fields.putExplicit(3, cksum.asn1Encode());
        }
        // cusec and ctime are always written, so ctime must be non-null.
        fields.putExplicit(4, new DerOutputStream().putInteger(cusec))
                .putExplicit(5, ctime.asn1Encode());
        if (subKey != null) {
            fields.putExplicit(6, subKey.asn1Encode());
        }
        // As a worked case, a sequence number of -1 is encoded as the INTEGER 4294967295.
        if (seqNumber != null) {
            // UInt32: the int's bits, unsigned
            fields.putExplicit(7, new DerOutputStream()
                    .putInteger(BigInteger.valueOf(seqNumber & 0xffffffffL)));
        }
        if (authorizationData != null) {
            DerOutputStream entries = new DerOutputStream();
            // Each entry becomes its own SEQUENCE of ad-type and ad-data, all inside one outer
            // SEQUENCE. An empty entries array yields an empty sequence.
            for (AuthorizationDataEntry entry : authorizationData.entries) {
                entries.putSequence(new DerOutputStream()
                        .putExplicit(0, new DerOutputStream().putInteger(entry.adType))
                        .putExplicit(1, new DerOutputStream().putOctetString(entry.adData)));
            }
            fields.putExplicit(8, new DerOutputStream().putSequence(entries));
        }
        return new DerOutputStream().putApplication(2, new DerOutputStream().putSequence(fields))
                .toByteArray();
    }
}
