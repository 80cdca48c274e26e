/*
 * Tests Krb5Token, the context-establishment token that carries an AP-REQ, an AP-REP or a
 * KRB-ERROR, against a test KDC and with Kerby as a second decoder. A TGT for alice is fetched
 * once before all tests. apReqToken builds an AP-REQ from that TGT with a fixed sequence number
 * and an AES-128 subkey, and received parses the bytes back. authenticator decrypts the
 * authenticator with the session key, so the checksum field can be compared byte by byte and fed
 * to parseToken. Further tests cover error tokens through Krb5TokenErrorUtil and the layout,
 * equality and checking of KrbChannelBinding.
 */
package com.ibm.security.jgss.mech.krb5;

import static org.junit.jupiter.api.Assertions.*;

import com.ibm.security.krb5.Credentials;
import com.ibm.security.krb5.EncryptedData;
import com.ibm.security.krb5.EncryptionKey;
import com.ibm.security.krb5.KrbAsReqBuilder;
import com.ibm.security.krb5.KrbException;
import com.ibm.security.krb5.TestKdc;
import com.ibm.security.krb5.internal.APOptions;
import com.ibm.security.krb5.internal.APRep;
import com.ibm.security.krb5.internal.APReq;
import com.ibm.security.krb5.internal.KRBCred;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;

import java.io.ByteArrayOutputStream;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

import org.apache.kerby.kerberos.kerb.type.ap.ApRep;
import org.apache.kerby.kerberos.kerb.type.ap.Authenticator;
import org.apache.kerby.kerberos.kerb.type.base.EncryptionType;
import org.ietf.jgss.ChannelBinding;
import org.ietf.jgss.GSSException;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class Krb5TokenTest {

    /**
     * Set once by tgt and shared by the tests that build or decrypt AP-REQs, which read its ticket
     * and session key.
     */
    static Credentials creds;

    @BeforeAll
    static void tgt() throws Exception {
        // The KDC must be running before the AS exchange below asks it for alice's ticket.
        TestKdc.start();
        creds = new KrbAsReqBuilder(TestKdc.name("alice"), TestKdc.PASSWORD.toCharArray())
                .action().getCreds();
    }

    static Krb5Token received(byte[] token) throws GSSException {
        // Type 2 parses received bytes, and unwrap chooses the message kind from the two-byte
        // token id.
        return (Krb5Token) new Krb5Token(2, token, 0, token.length).unwrap();
    }

    static byte[] apReqToken(int flags, KRBCred cred) throws GSSException {
        // mutual-required (bit 2)
        return new Krb5Token(1, new APOptions(new boolean[] {false, false, true}), creds, 0x89abcdef, null, flags, cred,
                new EncryptionKey(17, new byte[16])).wrap();
    }

    /** The AP-REQ of a received token, its authenticator decrypted (usage 11) and read by Kerby. */
    static Authenticator authenticator(Krb5Token token) throws Exception {
        Authenticator auth = new Authenticator();
        // The ticket sent in the AP-REQ is alice's TGT, so the TGT's session key is the one that
        // decrypts the authenticator.
        auth.decode(token.getApReq().authenticator.decrypt(creds.getSessionKey(), 11));
        return auth;
    }

    @Test
    void apReqTokenCarriesTheChecksumField() throws Exception {
        byte[] token = apReqToken(0x3e, null);
        // Token id 01 00 marks an AP-REQ.
        assertArrayEquals(new byte[] {1, 0}, Arrays.copyOf(token, 2));
        Krb5Token peer = received(token);
        APReq req = peer.getApReq();
        assertTrue(req.apOptions.get(2));
        // The ticket must be carried byte for byte as the credentials hold it.
        assertArrayEquals(creds.getTicket().asn1Encode(), req.ticket.asn1Encode());

        Authenticator auth = authenticator(peer);
        assertEquals("alice", auth.getCname().getName());
        assertEquals("EXAMPLE.COM", auth.getCrealm());
        assertEquals(0x89abcdef, auth.getSeqNumber());
        assertArrayEquals(new byte[16], auth.getSubKey().getKeyData());
        assertEquals(EncryptionType.AES128_CTS_HMAC_SHA1_96, auth.getSubKey().getKeyType());
        byte[] field = auth.getCksum().getChecksum();
        // Without delegation the checksum field is 24 bytes: a 4-byte little-endian length of 16,
        // then 16 bytes of binding hash (expected as zeros here), then the 4-byte flags 0x3e at
        // offset 20.
        byte[] expected = new byte[24];
        expected[0] = 16;
        expected[20] = 0x3e;
        assertArrayEquals(expected, field);

        // parseToken reads flags from offset 20 and the 16 hash bytes as the payload. The field
        // ends after the flags, so getKrbCred is null even though 0x3e includes bit 2.
        peer.parseToken(field);
        assertEquals(0x3e, peer.getFlags());
        assertArrayEquals(new byte[16], peer.getPayload());
        assertNull(peer.getKrbCred());
    }

    @Test
    void delegationApRepAndDefectiveTokens() throws Exception {
        // a KRB-CRED with alice's ticket goes in the checksum field and comes back
        byte[] credBytes = new DerOutputStream().putApplication(22, new DerOutputStream()
                .putSequence(new DerOutputStream()
                        .putExplicit(0, new DerOutputStream().putInteger(5))
                        .putExplicit(1, new DerOutputStream().putInteger(22))
                        .putExplicit(2, new DerOutputStream().putSequence(new DerOutputStream()
                                .putDerValue(new DerValue(creds.getTicket().asn1Encode()))))
                        .putExplicit(3, new EncryptedData(creds.getSessionKey(),
                                new byte[] {1, 2, 3}, 14).asn1Encode()))).toByteArray();
        // Flags 2 together with a KRB-CRED make the checksum field grow past 24 bytes.
        Krb5Token peer = received(apReqToken(2, new KRBCred(credBytes)));
        byte[] field = authenticator(peer).getCksum().getChecksum();
        // Delegation adds a 2-byte DlgOpt of 1 and a 2-byte little-endian Dlgth at offsets 24 to
        // 27, then the KRB-CRED itself, for 28 bytes plus the credential.
        assertEquals(28 + credBytes.length, field.length);
        assertArrayEquals(new byte[] {1, 0, (byte) credBytes.length, (byte) (credBytes.length >> 8)},
                Arrays.copyOfRange(field, 24, 28));
        peer.parseToken(field);
        assertEquals(2, peer.getFlags());
        assertArrayEquals(credBytes, peer.getKrbCred().asn1Encode());

        // the checksum field's lengths
        assertEquals(GSSException.DEFECTIVE_TOKEN, WrapTokenTest.major(() -> peer.parseToken(new byte[23])));
        byte[] badLgth = field.clone();
        // A length field other than 16 is refused.
        badLgth[0] = 17;
        assertEquals(GSSException.DEFECTIVE_TOKEN, WrapTokenTest.major(() -> peer.parseToken(badLgth)));
        // 26 bytes stops after DlgOpt, before Dlgth is complete.
        assertEquals(GSSException.DEFECTIVE_TOKEN,
                WrapTokenTest.major(() -> peer.parseToken(Arrays.copyOf(field, 26))));
        // A field one byte shorter than Dlgth announces is refused as well.
        assertEquals(GSSException.DEFECTIVE_TOKEN,
                WrapTokenTest.major(() -> peer.parseToken(Arrays.copyOf(field, field.length - 1))));

        // an AP-REP that Kerby encodes: token id 02 00, then the same bytes
        org.apache.kerby.kerberos.kerb.type.base.EncryptedData part =
                new org.apache.kerby.kerberos.kerb.type.base.EncryptedData();
        // Kerby builds the AP-REP, so the parser reads bytes its own encoder did not write; only
        // the enc-part is set, with a 3-byte cipher.
        part.setEType(EncryptionType.AES256_CTS_HMAC_SHA1_96);
        part.setCipher(new byte[] {9, 8, 7});
        ApRep kerbyRep = new ApRep();
        kerbyRep.setEncryptedEncPart(part);
        byte[] repBytes = kerbyRep.encode();
        byte[] repToken = new Krb5Token(1, new APRep(repBytes)).wrap();
        assertArrayEquals(new byte[] {2, 0}, Arrays.copyOf(repToken, 2));
        assertArrayEquals(repBytes, Arrays.copyOfRange(repToken, 2, repToken.length));
        // The cipher bytes come back unchanged through getApRep().encPart.
        assertArrayEquals(new byte[] {9, 8, 7}, received(repToken).getApRep().encPart.getBytes());

        // an unknown token id, and an AP-REP under the AP-REQ id
        repToken[0] = 4;
        assertEquals(GSSException.DEFECTIVE_TOKEN, WrapTokenTest.major(() -> received(repToken)));
        repToken[0] = 1;
        // Under id 01 00 the AP-REP bytes fail to parse as an AP-REQ, which is reported as FAILURE
        // rather than DEFECTIVE_TOKEN.
        assertEquals(GSSException.FAILURE, WrapTokenTest.major(() -> received(repToken)));
    }

    @Test
    void errorTokens() throws Exception {
        // The KDC answers an unknown client with a KRB-ERROR, which the KrbException carries.
        KrbException unknown = assertThrows(KrbException.class, () -> new KrbAsReqBuilder(
                TestKdc.name("nobody"), "x".toCharArray()).action());
        // Id 03 00 marks an error token.
        byte[] token = new Krb5Token(1, unknown.getError()).wrap();
        assertArrayEquals(new byte[] {3, 0}, Arrays.copyOf(token, 2));
        // Two bytes in front of the token check that Krb5TokenErrorUtil reads from offset 2.
        ByteArrayOutputStream framed = new ByteArrayOutputStream();
        framed.write(new byte[] {7, 7});
        framed.write(token);
        Krb5TokenErrorUtil util = new Krb5TokenErrorUtil(framed.toByteArray(), 2, token.length);
        assertTrue(util.isErrorToken());
        // Code 6 is the KDC's error for the unknown client, and the string must equal the
        // KRB-ERROR's e-text.
        assertEquals(6, util.getErrorCode());
        assertEquals(unknown.getError().eText, util.getErrorString());

        byte[] apReq = apReqToken(0, null);
        // An AP-REQ token is recognised as not being an error.
        assertFalse(new Krb5TokenErrorUtil(apReq, 0, apReq.length).isErrorToken());
        // Id 05 00 followed by an empty DER sequence makes the constructor throw.
        assertThrows(Exception.class, () -> new Krb5TokenErrorUtil(new byte[] {5, 0, 0x30, 0}, 0, 4));
    }

    @Test
    void channelBinding() throws Exception {
        InetAddress local = InetAddress.getLoopbackAddress();
        byte[] app = {'a', 'p', 'p'};
        KrbChannelBinding binding = new KrbChannelBinding(new ChannelBinding(local, null, app));
        byte[] address = local.getAddress();
        // The expected bytes use little-endian ints. They hold the initiator address type (2 for
        // IPv4, 24 for IPv6) and length, then the address, then type and length 0 for the missing
        // acceptor address, then length 3 and the application data. 23 counts the five ints plus
        // the three data bytes.
        ByteBuffer expected = ByteBuffer.allocate(23 + address.length).order(ByteOrder.LITTLE_ENDIAN)
                .putInt(address.length == 4 ? 2 : 24).putInt(address.length).put(address)
                .putInt(0).putInt(0).putInt(3).put(app);
        assertArrayEquals(expected.array(), binding.serialize());

        // Equality compares content: a binding built with copied application data is equal, while
        // changed data, a missing initiator address or an added acceptor address is not.
        assertEquals(binding, new KrbChannelBinding(new ChannelBinding(local, null, app.clone())));
        assertNotEquals(binding, new KrbChannelBinding(new ChannelBinding(local, null, new byte[1])));
        assertNotEquals(binding, new KrbChannelBinding(new ChannelBinding(null, null, app)));
        assertNotEquals(binding, new KrbChannelBinding(new ChannelBinding(local, local, app)));

        // With no local binding, a received 16-byte hash is accepted.
        assertTrue(KrbChannelBinding.checkBinding(null, new byte[16]));
        // the digest's algorithm name is a hidden string: it cannot be computed
        assertEquals(GSSException.FAILURE, WrapTokenTest.major(() -> KrbChannelBinding.checkBinding(binding,
                new byte[16])));
    }
}
