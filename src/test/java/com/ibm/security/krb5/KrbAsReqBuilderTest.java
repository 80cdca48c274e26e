/*
 * Tests KrbAsReqBuilder against the test KDC, which is started before each test. A builder is made
 * from a principal and either a password or a keytab. action() runs the AS exchange, after which
 * getCreds and getCCreds return the TGT and getKeys returns the keys. The builder enforces an
 * order: results are refused before action, action and setOptions are refused after it, and
 * getCCreds is refused after destroy, which also zeroes the stored password. assertTgt checks the
 * shape that every TGT returned here must have.
 */
package com.ibm.security.krb5;

import static org.junit.jupiter.api.Assertions.*;

import com.ibm.security.krb5.internal.ccache.Credential;

import javax.security.auth.kerberos.KeyTab;

import org.apache.kerby.kerberos.kerb.crypto.EncryptionHandler;
import org.apache.kerby.kerberos.kerb.type.base.EncryptionType;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class KrbAsReqBuilderTest {

    @BeforeEach
    void kdc() throws Exception {
        TestKdc.start();
    }

    static void assertTgt(Credentials creds, String client) {
        assertEquals(client + "@EXAMPLE.COM", creds.getClient().toString());
        assertEquals("krbtgt/EXAMPLE.COM@EXAMPLE.COM", creds.getServer().toString());
        assertEquals(creds.getServer().toString(), creds.getTicket().sname.toString());
        // The session key must be at least as long as an AES-128 key.
        assertTrue(creds.getSessionKey().getBytes().length >= 16);
        long now = System.currentTimeMillis();
        // A minute of slack allows for clock difference with the KDC.
        assertTrue(creds.getAuthTime().getTime() <= now + 60_000);
        assertTrue(creds.getEndTime().getTime() > now);
    }

    @Test
    void ticketWithPassword() throws Exception {
        KrbAsReqBuilder builder = new KrbAsReqBuilder(TestKdc.name("alice"),
                TestKdc.PASSWORD.toCharArray());
        Credentials creds = builder.action().getCreds();
        assertTgt(creds, "alice");
        Credential ccreds = builder.getCCreds();
        // The cache form of the credentials must agree with the Credentials on the server and the
        // end time.
        assertEquals(creds.getServer().toString(), ccreds.serverName.toString());
        assertEquals(creds.getEndTime().getTime(), ccreds.endTime.getTime());
    }

    @Test
    void ticketWithKeyTab() throws Exception {
        KrbAsReqBuilder builder = new KrbAsReqBuilder(TestKdc.name("bob"),
                KeyTab.getInstance(TestKdc.keytab()));
        assertTgt(builder.action().getCreds(), "bob");
    }

    @Test
    void keysFromThePasswordBeforeAndAfter() throws Exception {
        KrbAsReqBuilder builder = new KrbAsReqBuilder(TestKdc.name("alice"),
                TestKdc.PASSWORD.toCharArray());
        EncryptionKey[] before = builder.getKeys(false);
        // Before action, the builder derives one key from the password for each etype, in the
        // order 18, 17, 16, 23.
        assertArrayEquals(new int[] {18, 17, 16, 23},
                java.util.Arrays.stream(before).mapToInt(EncryptionKey::getEType).toArray());
        builder.action();
        // The keys read after the exchange must match those derived before it, element by element.
        EncryptionKey[] after = builder.getKeys(true);
        for (int i = 0; i < before.length; i++) {
            assertArrayEquals(before[i].getBytes(), after[i].getBytes());
        }
        // Kerby derives the same AES-128 key from the principal name and password as the builder's
        // second key.
        assertArrayEquals(EncryptionHandler.string2Key("alice@EXAMPLE.COM", TestKdc.PASSWORD,
                EncryptionType.AES128_CTS_HMAC_SHA1_96).getKeyData(), after[1].getBytes());
    }

    @Test
    void kdcErrorsAndWrongStates() throws Exception {
        KrbException wrong = assertThrows(KrbException.class, () -> new KrbAsReqBuilder(
                TestKdc.name("alice"), "wrong".toCharArray()).action());
        // MIT's KDC answers 24 (pre-authentication failed), Kerby's 31 (integrity check failed)
        assertEquals(31, wrong.returnCode());
        assertEquals(31, wrong.getError().errorCode);

        KrbException unknown = assertThrows(KrbException.class, () -> new KrbAsReqBuilder(
                TestKdc.name("nobody"), "x".toCharArray()).action());
        // Code 6 is the KDC's answer for an unknown client.
        assertEquals(6, unknown.returnCode());

        KrbAsReqBuilder builder = new KrbAsReqBuilder(TestKdc.name("alice"),
                TestKdc.PASSWORD.toCharArray());
        // Nothing can be read before action() has run.
        assertThrows(IllegalStateException.class, builder::getCreds);
        assertThrows(IllegalStateException.class, () -> builder.getKeys(true));
        builder.action();
        // A builder runs its exchange only once, and options can no longer change afterwards.
        assertThrows(IllegalStateException.class, builder::action);
        assertThrows(IllegalStateException.class, () -> builder.setOptions(new KDCOptions()));
        builder.destroy();
        assertThrows(IllegalStateException.class, builder::getCCreds);
        // Reflection reads the private password field to show that destroy overwrote every char
        // with zero while keeping the array length.
        java.lang.reflect.Field password = KrbAsReqBuilder.class.getDeclaredField("password");
        password.setAccessible(true);
        assertArrayEquals(new char[TestKdc.PASSWORD.length()], (char[]) password.get(builder));
        // A builder made from a keytab refuses getKeys(false) before action.
        assertThrows(IllegalStateException.class, () -> new KrbAsReqBuilder(TestKdc.name("bob"),
                KeyTab.getInstance(TestKdc.keytab())).getKeys(false));
    }
}
