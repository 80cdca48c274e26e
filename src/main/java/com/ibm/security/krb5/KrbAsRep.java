/*
 * Parses a KDC reply to an AS-REQ: a KRB-ERROR becomes a thrown KrbException, and an AS-REP is
 * split into its fields. The caller must then call decryptUsingPassword or decryptUsingKeyTab.
 * Only that call opens the encrypted part, checks the nonce against the request, and builds the
 * Credentials. Before it, getCreds returns null and getCCreds fails.
 */
package com.ibm.security.krb5;

import com.ibm.security.jgss.mech.krb5.Krb5Util;
import com.ibm.security.krb5.internal.KRBError;
import com.ibm.security.krb5.internal.KerberosTime;
import com.ibm.security.krb5.internal.KrbApErrException;
import com.ibm.security.krb5.internal.PAData;
import com.ibm.security.krb5.internal.Ticket;
import com.ibm.security.krb5.internal.TicketFlags;
import com.ibm.security.krb5.internal.ccache.Credential;
import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerValue;

import java.io.IOException;

import javax.security.auth.kerberos.KeyTab;

/**
 * A KDC's reply to an AS-REQ: an AS-REP (RFC 4120 5.4.2) that the client's
 * key decrypts into credentials, or a KRB-ERROR, thrown as a KrbException.
 */
class KrbAsRep {

    private PAData[] pa;
    private Realm crealm;
    private DerValue cname;
    private Ticket ticket;
    private EncryptedData encPart;
    private Credentials creds;

    KrbAsRep(byte[] reply) throws KrbException, IOException {
        DerValue message = new DerValue(reply);
        // Application tag 30 is KRB-ERROR; the KDC's error code and text are carried by the thrown
        // exception.
        if (message.isApplication((byte) 30)) {
            throw new KrbException(new KRBError(message));
        }
        if (!message.isApplication((byte) 11)) {
            // Anything that is neither KRB-ERROR nor AS-REP (application 11) is rejected with code
            // 40.
            throw new KrbApErrException(40);
        }
        for (DerValue field : message.getData().getSequence(7)) {
            DerInputStream in = field.getData();
            // Masking with 0x1f keeps the context tag number. For example, [5] selects the ticket,
            // and tags this reply does not use are skipped.
            switch (field.getTag() & 0x1f) {
                case 2:
                    pa = PAData.parseSequence(in);
                    break;
                case 3:
                    crealm = new Realm(in.getGeneralString());
                    break;
                case 4:
                    cname = in.getDerValue();
                    break;
                case 5:
                    ticket = new Ticket(in.getDerValue());
                    break;
                case 6:
                    encPart = new EncryptedData(in.getDerValue());
                    break;
                default:
                    break;
            }
        }
        // The padata is optional, but these four are required. Without them neither decryption nor
        // the credentials could be built.
        if (crealm == null || cname == null || ticket == null || encPart == null) {
            throw new IOException("Incomplete AS-REP");
        }
    }

    /** Decrypts with the key of the password, salted as the reply says, else by default. */
    void decryptUsingPassword(char[] password, KrbAsReq asReq,
            PrincipalName client) throws KrbException, IOException {
        int eType = encPart.getEType();
        // The salt and string-to-key parameters that the reply's padata gives for this etype take
        // priority. The principal's default salt is used when there are none.
        EncryptionKey key = EncryptionKey.acquireSecretKey(client, password,
                eType, PAData.getSaltAndParams(eType, pa));
        decrypt(key, asReq);
        key.destroy();
    }

    /** Decrypts with the client's key of the reply's etype from the keytab. */
    void decryptUsingKeyTab(KeyTab keyTab, KrbAsReq asReq,
            PrincipalName client) throws KrbException, IOException {
        // Every key read from the keytab is zeroed in the finally block, whether or not a key of
        // the reply's etype was found and decryption succeeded.
        EncryptionKey[] keys = Krb5Util.keysFromJavaxKeyTab(keyTab, client);
        EncryptionKey key = EncryptionKey.findKey(encPart.getEType(), keys);
        try {
            if (key == null) {
                throw new KrbException("no key of etype " + encPart.getEType(), 14);
            }
            decrypt(key, asReq);
        } finally {
            for (EncryptionKey k : keys) {
                k.destroy();
            }
        }
    }

    /** Decrypts EncASRepPart (key usage 3) and checks that its nonce is the request's. */
    private void decrypt(EncryptionKey key, KrbAsReq asReq)
            throws KrbException, IOException {
        // Key usage 3 belongs to the AS-REP encrypted part. A wrong key or altered cipher text
        // fails here with code 31.
        DerValue part = new DerInputStream(encPart.decrypt(key, 3)).getDerValue();
        // Either application tag 25 or 26 is accepted for the decrypted part.
        if (!part.isApplication((byte) 25) && !part.isApplication((byte) 26)) {
            throw new KrbApErrException(40);
        }
        EncryptionKey sessionKey = null;
        Integer nonce = null;
        TicketFlags flags = null;
        // Tags 5 to 8 fill slots 0 to 3 in order: authtime, starttime, endtime and renew-till. For
        // example, tag 7 lands in times[2], the end time.
        KerberosTime[] times = new KerberosTime[4];
        Realm srealm = null;
        DerValue sname = null;
        HostAddresses caddr = null;
        for (DerValue field : part.getData().getSequence(12)) {
            DerInputStream in = field.getData();
            int tag = field.getTag() & 0x1f;
            switch (tag) {
                case 0:
                    sessionKey = new EncryptionKey(in.getDerValue());
                    break;
                case 2:
                    nonce = in.getInteger();
                    break;
                case 4:
                    flags = new TicketFlags(in.getUnalignedBitString());
                    break;
                case 5: case 6: case 7: case 8:
                    times[tag - 5] = new KerberosTime(in.getGeneralizedTime().getTime());
                    break;
                case 9:
                    srealm = new Realm(in.getGeneralString());
                    break;
                case 10:
                    sname = in.getDerValue();
                    break;
                case 11:
                    caddr = new HostAddresses(in.getDerValue());
                    break;
                default:
                    break;
            }
        }
        // A missing nonce, or one that differs from the request's, is rejected with code 41. This
        // ties the reply to this request.
        if (nonce == null || nonce != asReq.getRequest().getReqBody().getNonce()) {
            throw new KrbApErrException(41);
        }
        // The client name takes its realm from crealm and the server name from srealm. A missing
        // start time falls back to the auth time.
        creds = new Credentials(ticket, new PrincipalName(cname, crealm),
                new PrincipalName(sname, srealm), sessionKey, flags, times[0],
                times[1] == null ? times[0] : times[1], times[2], times[3], caddr);
    }

    PAData[] getPA() {
        return pa;
    }

    Credentials getCreds() {
        return creds;
    }

    /** The credentials as a credentials cache holds them. */
    Credential getCCreds() {
        // The credentials are copied field by field into the cache form, with false and two null
        // values for the entries that this reply does not provide.
        return new Credential(creds.getClient(), creds.getServer(),
                creds.getSessionKey(), creds.getAuthTime(), creds.getStartTime(),
                creds.getEndTime(), creds.getRenewTill(), false, creds.getFlags(),
                creds.getClientAddresses(), null, creds.getTicket(), null);
    }
}
