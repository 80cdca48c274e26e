/*
 * Tests KrbAsReq, which builds an AS-REQ, by decoding the encoded bytes with Kerby and checking
 * each field against the arguments. Before each test, java.security.krb5.conf is pointed at a
 * temporary krb5.conf whose libdefaults section is empty, and the address test writes its own
 * file. The first test also decrypts the encrypted-timestamp pre-authentication with the client
 * key. The second test checks the refused options, the realm rule, and how till, rtime and from
 * are dropped or kept.
 */
package com.ibm.security.krb5;

import static org.junit.jupiter.api.Assertions.*;

import com.ibm.security.krb5.internal.KerberosTime;
import com.ibm.security.krb5.internal.RealmException;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

import org.apache.kerby.kerberos.kerb.crypto.EncryptionHandler;
import org.apache.kerby.kerberos.kerb.type.base.EncryptedData;
import org.apache.kerby.kerberos.kerb.type.base.KeyUsage;
import org.apache.kerby.kerberos.kerb.type.kdc.AsReq;
import org.apache.kerby.kerberos.kerb.type.kdc.KdcReqBody;
import org.apache.kerby.kerberos.kerb.type.pa.PaDataEntry;
import org.apache.kerby.kerberos.kerb.type.pa.PaEncTsEnc;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class KrbAsReqTest {

    /**
     * One hour in milliseconds.
     */
    static final long HOUR = 3600_000L;

    @TempDir
    Path dir;

    /** A krb5.conf of the test's own, so that nothing reads the host's. */
    @BeforeEach
    void ownConfig() throws Exception {
        Path conf = dir.resolve("empty.conf");
        Files.writeString(conf, "[libdefaults]\n");
        // The property is global and is not cleared afterwards, so each test starts from this file
        // until it sets another one.
        System.setProperty("java.security.krb5.conf", conf.toString());
    }

    static KdcReqBody decode(KrbAsReq req) throws Exception {
        AsReq asReq = new AsReq();
        // encodeRequest gives the DER of the whole AS-REQ, which Kerby decodes independently.
        asReq.decode(req.encodeRequest());
        return asReq.getReqBody();
    }

    static KDCOptions options(int... bits) {
        // Each argument is a bit index into KDCOptions.
        KDCOptions options = new KDCOptions();
        for (int bit : bits) {
            options.set(bit, true);
        }
        return options;
    }

    @Test
    void requestDecodesUnderKerbyWithItsTimestamp() throws Exception {
        EncryptionKey key = EncryptionKey.acquireSecretKey("secret".toCharArray(),
                "EXAMPLE.COMalice", 17, null);
        // Kerberos times carry whole seconds, so rounding down to a second lets the decoded times
        // compare equal.
        long now = System.currentTimeMillis() / 1000 * 1000;
        // Options 1 (forwardable) and 8 (renewable) are set, and a null server name makes the
        // request name the realm's krbtgt.
        KrbAsReq req = new KrbAsReq(key, options(1, 8),
                new PrincipalName("alice@EXAMPLE.COM", PrincipalName.KRB_NT_PRINCIPAL), null,
                new KerberosTime(now), new KerberosTime(now + HOUR),
                new KerberosTime(now + 2 * HOUR), new int[] {17, 18}, null);

        AsReq asReq = new AsReq();
        asReq.decode(req.encodeRequest());
        KdcReqBody body = asReq.getReqBody();
        assertEquals("alice", body.getCname().getName());
        assertEquals("EXAMPLE.COM", body.getRealm());
        assertEquals(List.of("krbtgt", "EXAMPLE.COM"), body.getSname().getNameStrings());
        assertNull(body.getFrom(), "from is dropped unless postdated");
        assertEquals(now + HOUR, body.getTill().getTime());
        assertEquals(now + 2 * HOUR, body.getRtime().getTime());
        assertEquals(Arrays.asList(17, 18), body.getEtypes().stream().map(e -> e.getValue()).toList());
        // Bit n of KDCOptions counts from the most significant end of the 32-bit flags, so bit 1
        // is 1 << 30 and bit 8 is 1 << 23.
        assertEquals((1 << 30) | (1 << 23), body.getKdcOptions().getFlags());
        // The nonce is random, so the decoded value is compared with the one held in the request
        // object.
        assertEquals(req.getRequest().getReqBody().getNonce(), body.getNonce());
        assertNull(body.getAddresses());

        PaDataEntry pa = asReq.getPaData().getElements().get(0);
        // Padata type 2 is the encrypted timestamp, sealed with the client key under the AS-REQ
        // PA-ENC-TS key usage.
        assertEquals(2, pa.getPaDataType().getValue());
        EncryptedData ed = new EncryptedData();
        ed.decode(pa.getPaDataValue());
        PaEncTsEnc ts = new PaEncTsEnc();
        ts.decode(EncryptionHandler.decrypt(ed,
                new org.apache.kerby.kerberos.kerb.type.base.EncryptionKey(17, key.getBytes()),
                KeyUsage.AS_REQ_PA_ENC_TS));
        // The timestamp must lie within a minute of the current time.
        assertTrue(Math.abs(ts.getPaTimestamp().getTime() - System.currentTimeMillis()) < 60_000);
    }

    @Test
    void optionsAndTimesFollowTheRules() throws Exception {
        PrincipalName alice = new PrincipalName("alice@EXAMPLE.COM", PrincipalName.KRB_NT_PRINCIPAL);
        // Each of these option bits is refused in an AS request with return code 101.
        for (int forbidden : new int[] {2, 4, 28, 30, 31}) {
            KrbException e = assertThrows(KrbException.class, () -> new KrbAsReq(null,
                    options(forbidden), alice, null, null, null, null, new int[] {17}, null));
            assertEquals(101, e.returnCode());
        }
        // A client name without a realm throws RealmException under the empty configuration.
        assertThrows(RealmException.class, () -> new KrbAsReq(null, null,
                new PrincipalName("alice", PrincipalName.KRB_NT_PRINCIPAL), null, null, null,
                null, new int[] {17}, null));

        // no options, no till, no key: time 0, no pre-authentication, rtime dropped
        KrbAsReq plain = new KrbAsReq(null, null, alice,
                new PrincipalName("host/server@EXAMPLE.COM", PrincipalName.KRB_NT_SRV_INST),
                new KerberosTime(HOUR), null, new KerberosTime(HOUR), new int[] {18}, null);
        // Without the postdated and renewable options, the from and rtime values given are
        // dropped. A null key leaves the padata out, and a null till is encoded as time 0.
        AsReq asReq = new AsReq();
        asReq.decode(plain.encodeRequest());
        assertNull(asReq.getPaData());
        assertEquals(0L, asReq.getReqBody().getTill().getTime());
        assertNull(asReq.getReqBody().getRtime());
        assertNull(asReq.getReqBody().getFrom());
        // The service name given replaces the default krbtgt.
        assertEquals("host/server", asReq.getReqBody().getSname().getName());

        // postdated keeps from
        KdcReqBody postdated = decode(new KrbAsReq(null, options(6), alice, null,
                new KerberosTime(HOUR), null, null, new int[] {18}, null));
        // Option 6 (postdated) keeps from as it was given.
        assertEquals(HOUR, postdated.getFrom().getTime());
    }

    @Test
    void addressesComeFromTheHostWhenTheConfigurationAsks() throws Exception {
        Path conf = dir.resolve("krb5.conf");
        // noaddresses = false makes the request carry the host's addresses.
        Files.writeString(conf, "[libdefaults]\n  noaddresses = false\n");
        System.setProperty("java.security.krb5.conf", conf.toString());
        PrincipalName alice = new PrincipalName("alice@EXAMPLE.COM", PrincipalName.KRB_NT_PRINCIPAL);
        KdcReqBody body = decode(new KrbAsReq(null, null, alice, null, null, null, null,
                new int[] {18}, null));
        // At least one host address must be in the request.
        assertFalse(body.getAddresses().getElements().isEmpty());
    }
}
