/*
 * Runs the JDK's krb5 mechanism as the acceptor. Bob logs in through Krb5LoginModule from the test
 * KDC's keytab, alice gets a ticket for bob in the AS exchange, and for each subkey an AP-REQ
 * built by this code is accepted by a fresh JDK context. RFC 1964 MIC tokens then pass both ways
 * for etypes 16 and 23, and wrap tokens pass only for 16. An AES-256 subkey then exercises RFC
 * 4121 MIC and wrap tokens, whose sequence numbers must line up on both sides. Each accept starts
 * a new context, so sequence numbers begin again for every subkey.
 */
package com.ibm.security.jgss.mech.krb5;

import static org.junit.jupiter.api.Assertions.*;

import com.ibm.security.jgss.GSSManagerImpl;
import com.ibm.security.jgss.TokenHeader;
import com.ibm.security.krb5.Credentials;
import com.ibm.security.krb5.EncryptionKey;
import com.ibm.security.krb5.KrbAsReqBuilder;
import com.ibm.security.krb5.TestKdc;
import com.ibm.security.krb5.internal.APOptions;

import java.security.PrivilegedExceptionAction;
import java.util.Map;

import javax.security.auth.Subject;
import javax.security.auth.login.AppConfigurationEntry;
import javax.security.auth.login.Configuration;
import javax.security.auth.login.LoginContext;

import org.ietf.jgss.GSSContext;
import org.ietf.jgss.GSSCredential;
import org.ietf.jgss.GSSManager;
import org.ietf.jgss.MessageProp;
import org.junit.jupiter.api.Test;

/** The JDK's krb5 GSS-API mechanism as the acceptor: RFC 1964 and RFC 4121 tokens cross both ways. */
class JdkPeerTest {

    static final byte[] MSG = WrapTokenTest.MSG;

    /** A JDK acceptor logged in from bob's keytab accepts our AP-REQ carrying the subkey. */
    static GSSContext accept(Subject bob, Credentials creds, EncryptionKey subKey) throws Exception {
        // The AP-REQ carries the subkey, so every later token on both sides is keyed with it.
        // TokenHeader then frames the AP-REQ with the krb5 mechanism type for the JDK acceptor.
        byte[] apReq = new Krb5Token(1, new APOptions(new boolean[0]), creds, 1, null, 0x3C, null, subKey).wrap();
        byte[] framed = new TokenHeader(GSSManagerImpl.MECH_TYPE_KRB5, apReq).asn1Encode();
        // Runs as bob so that the acceptor context, created with a null credential, finds bob's
        // keytab key in the Subject.
        return Subject.doAs(bob, (PrivilegedExceptionAction<GSSContext>) () -> {
            GSSContext context = GSSManager.getInstance().createContext((GSSCredential) null);
            context.acceptSecContext(framed, 0, framed.length);
            return context;
        });
    }

    @Test
    void jdkAcceptorExchangesMicAndWrapTokens() throws Exception {
        TestKdc.start();
        // Logs in from the keytab without prompting and not as an initiator. storeKey keeps the
        // key in the Subject, and refreshKrb5Config makes the module read the Kerberos
        // configuration again.
        Map<String, String> options = Map.of("useKeyTab", "true", "keyTab", TestKdc.keytab().getPath(),
                "principal", "bob@" + TestKdc.REALM, "storeKey", "true", "isInitiator", "false",
                "doNotPrompt", "true", "refreshKrb5Config", "true");
        Subject bob = new Subject();
        new LoginContext("", bob, null, new Configuration() {
            public AppConfigurationEntry[] getAppConfigurationEntry(String name) {
                return new AppConfigurationEntry[] {new AppConfigurationEntry(
                        "com.sun.security.auth.module.Krb5LoginModule",
                        AppConfigurationEntry.LoginModuleControlFlag.REQUIRED, options)};
            }
        }).login();
        KrbAsReqBuilder builder = new KrbAsReqBuilder(TestKdc.name("alice"), TestKdc.PASSWORD.toCharArray());
        // Asks the AS exchange for a ticket to bob directly, so no TGS step is needed.
        builder.setTarget(TestKdc.name("bob"));
        Credentials creds = builder.action().getCreds();
        MessageProp prop = new MessageProp(0, false);

        // Etype 16 is des3-cbc-sha1-kd and 23 is rc4-hmac.
        for (int eType : new int[] {16, 23}) {
            EncryptionKey subKey = WrapTokenTest.key(eType);
            GSSContext jdk = accept(bob, creds, subKey);
            byte[] ours = WrapTokenTest.mic(subKey, 5);
            jdk.verifyMIC(ours, 0, ours.length, MSG, 0, MSG.length, new MessageProp(0, false));
            byte[] theirs = jdk.getMIC(MSG, 0, MSG.length, new MessageProp(0, false));
            ((WrapToken) WrapToken.createToken(2, theirs, 0, theirs.length, prop, 0, true, subKey).unwrap())
                    .transform(MSG.clone(), 0, MSG.length);
            // Wrap tokens are exchanged only with the DES3 subkey.
            if (eType == 16) {
                byte[] wrapped = BaseTokenTest.wrap(MSG, true, subKey);
                assertArrayEquals(MSG, jdk.unwrap(wrapped, 0, wrapped.length, new MessageProp(0, false)));
                byte[] jdkWrapped = jdk.wrap(MSG, 0, MSG.length, new MessageProp(0, true));
                assertArrayEquals(MSG, ((BaseToken) BaseTokenTest.unwrap(jdkWrapped, true, subKey)).getWrappedToken());
            }
        }

        // RFC 4121 with an AES subkey: each side reads the other's sequence numbers, from the AP-REQ's 1 on
        EncryptionKey aes = WrapTokenTest.key(18);
        GSSContext jdk = accept(bob, creds, aes);
        byte[] micMsg = Krb5Token2Test.MSG;
        // Our MICs carry sequence numbers 1 and 2, which follow the AP-REQ's 1, so the JDK flags
        // neither a duplicate nor a gap.
        for (int seq = 1; seq <= 2; seq++) {
            byte[] ours = Krb5Token2Test.mic(aes, seq);
            MessageProp got = new MessageProp(0, false);
            jdk.verifyMIC(ours, 0, ours.length, micMsg, 0, micMsg.length, got);
            assertFalse(got.isDuplicateToken() || got.isGapToken());
        }
        byte[] theirs = jdk.getMIC(micMsg, 0, micMsg.length, new MessageProp(0, false));
        Krb5Token2 mic = Krb5Token2Test.received(theirs, true, aes);
        mic.process(micMsg, 0, micMsg.length);
        // The JDK's first token carries sequence number 1.
        assertEquals(1, mic.getSequenceNumber());
        byte[] jdkWrapped = jdk.wrap(MSG, 0, MSG.length, new MessageProp(0, true));
        Krb5Token3 unwrapped = (Krb5Token3) Krb5Token3Test.KRB.make(2, jdkWrapped, false, 0, true, aes).unwrap();
        assertArrayEquals(MSG, unwrapped.getPayload());
        // The JDK's wrap comes after its MIC, so it carries 2.
        assertEquals(2, unwrapped.seqNumber);
        // Our wrap uses 3, the next number after our MICs 1 and 2, so the JDK reports no
        // duplicate, gap or out-of-sequence token.
        byte[] wrapped = Krb5Token3Test.KRB.make(1, MSG, true, 3, true, aes).wrap();
        MessageProp got = new MessageProp(0, false);
        assertArrayEquals(MSG, jdk.unwrap(wrapped, 0, wrapped.length, got));
        assertFalse(got.isDuplicateToken() || got.isGapToken() || got.isUnseqToken());
    }
}
