package com.ibm.security.krb5;

import com.ibm.security.krb5.internal.ASReq;
import com.ibm.security.krb5.internal.Config;
import com.ibm.security.krb5.internal.KDCReqBody;
import com.ibm.security.krb5.internal.KerberosTime;
import com.ibm.security.krb5.internal.PAData;
import com.ibm.security.krb5.internal.PAEncTSEnc;
import com.ibm.security.krb5.internal.RealmException;
import com.ibm.security.krb5.internal.crypto.Nonce;

import java.io.IOException;

public class KrbAsReq {

    /**
     * The AS-REQ message.
     */
    private ASReq asReq;

    /**
     * Creates an <code>KrbAsReq</code> from a supplied client key that
     * is used for generating an
     * optional pre-authentication data sent to the KDC with the AS-REQ.
     * A Null <code>key</code> value indicates that pre-authentication is
     * not used in the AS-REQ.
     *
     * @param key the client key used for pre-authentication. Null is
     * accepted for noPreAuth.
     * @param options the KDC options to be sent to the KDC. If it is
     * null, then nothing will be set in the requesting ticket flags.
     * @param cname the client name. Its realm must be set.
     * @param sname the server name. If it is <code>NULL</code>, the
     * ticket-granting service of the client's realm is used.
     * @param from the requested starting time field, can accept a null value.
     * @param till the requested expiration time field; if null, time 0 is
     * requested.
     * @param rtime the requested renewal expiration time field, can accept
     * null.
     * @param eTypes the requested encryption types.
     * @param addresses the HostAddresses object to mention the include
     * addresses in the ticket. Null may be accepted.
     * @exception KrbException if the options or the client realm are not
     * valid for an AS-REQ.
     * @exception IOException if an I/O error occurs when reading or
     * writing data.
     */
    public KrbAsReq(
            EncryptionKey key,
            KDCOptions options,
            PrincipalName cname,
            PrincipalName sname,
            KerberosTime from,
            KerberosTime till,
            KerberosTime rtime,
            int[] eTypes,
            HostAddresses addresses)
            throws KrbException, IOException {

        if (options == null)
            options = new KDCOptions();

        // forwarded, proxy, enc-tkt-in-skey, renew and validate are not
        // allowed in an AS-REQ
        if (options.get(2) ||
                options.get(4) ||
                options.get(28) ||
                options.get(30) ||
                options.get(31)) {
            debug.out(Krb5Debug.AS, strings[2] +
                    (options.get(2) ? strings[3] : "") +
                    (options.get(4) ? strings[1] : "") +
                    (options.get(28) ? strings[7] : "") +
                    (options.get(30) ? strings[4] : "") +
                    (options.get(31) ? strings[6] : ""));
            throw new KrbException(101);
        }
        if (!options.get(6)) {
            // Force from to null in request if not postDated
            if (from != null)
                from = null;
        }

        if (!options.get(8)) {
            // Resetting rtime in request if not reNewable
            if (rtime != null)
                rtime = null;
        }
        PAData pa[] = null;
        if (key != null) {
            debug.out(Krb5Debug.AS, strings[8]);
            byte[] pepa = new PAEncTSEnc().asn1Encode();
            EncryptedData ed = new EncryptedData(key,
                    pepa,
                    1);
            pa = new PAData[1];
            pa[0] = new PAData(2, ed.asn1Encode());
        }
        if (cname.getRealm() == null) {
            throw new RealmException(601, strings[0]);
        }

        debug.out(Krb5Debug.AS, strings[5]);
        if (addresses == null) // Could be caller set it
            if (Config.getInstance().useAddresses())
                addresses = HostAddresses.getLocalAddresses();
        if (sname == null) {
            String realmStr = cname.getRealmAsString();
            sname = PrincipalName.tgsService(realmStr, realmStr);
        }
        if (till == null) {
            till = new KerberosTime(0L);
        }

        KDCReqBody kdcReqBody = new KDCReqBody(options,
                cname,
                sname,
                from,
                till,
                rtime,
                Nonce.value(),
                eTypes,
                addresses,
                null,
                null);
        asReq = new ASReq(pa, kdcReqBody);

    }

    /**
     * Returns the ASN.1 encoding of the request.
     */
    byte[] encodeRequest() throws IOException, Asn1Exception {
        return asReq.asn1Encode();
    }

    /**
     * Returns the request message.
     */
    ASReq getRequest() {
        return asReq;
    }

    static Krb5Debug debug;

    private static final String[] strings;

    static {
        String[] encoded = new String[] {
                "", "", "",
                "", "", "",
                "", "", "",
                "", "" };
        String[] decoded = new String[encoded.length];
        for (int i = 0; i < encoded.length; i++) {
            decoded[i] = decode(encoded[i]);
        }
        strings = decoded;
        debug = new Krb5Debug(strings[10] +
                Thread.currentThread().getName() + strings[9]);
    }

    /**
     * Reverses the character masking applied to the stored strings.
     */
    private static String decode(String s) {
        char[] cs = s.toCharArray();
        for (int i = 0; i < cs.length; i++) {
            int mask;
            switch (i % 5) {
                case 0:
                    mask = 54;
                    break;
                case 1:
                    mask = 51;
                    break;
                case 2:
                    mask = 53;
                    break;
                case 3:
                    mask = 93;
                    break;
                default:
                    mask = 39;
                    break;
            }
            cs[i] = (char) (cs[i] ^ mask);
        }
        return new String(cs).intern();
    }

}
