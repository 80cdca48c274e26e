/*
 * Tests the wrap tokens of KrbToken and WrapToken3 for AES keys, with and without privacy. Both
 * classes are reached through Maker, so roundTrips can pair any sender with any receiver. The
 * sender (type 1, role true) wraps MSG with sequence number 9 and the header bytes are checked. A
 * receiver of the other role (type 2, role false) unwraps the token and must return the payload,
 * privacy flag and sequence number. Further tests read a KrbStreamToken split across two streams
 * and flip single bits, roles and ids to check each refusal.
 */
package com.ibm.security.jgss.mech.krb5;

import static com.ibm.security.jgss.mech.krb5.Krb5Token2Test.assertMajor;
import static com.ibm.security.jgss.mech.krb5.Krb5Token2Test.key;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.*;

import com.ibm.security.krb5.EncryptionKey;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.SequenceInputStream;
import java.util.Arrays;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.MessageProp;
import org.junit.jupiter.api.Test;

class Krb5Token3Test {

    static final byte[] MSG = "a message to wrap".getBytes(UTF_8);

    /**
     * Lets one test body build either token class from the same arguments; the boolean becomes the
     * privacy flag of a new MessageProp.
     */
    interface Maker {
        Krb5Token3 make(int type, byte[] bytes, boolean privacy, int seq, boolean role,
                EncryptionKey key) throws GSSException;
    }

    /**
     * Both makers pass the whole array at offset 0 as the message or token.
     */
    static final Maker KRB = (t, b, p, s, r, k) ->
            new KrbToken(t, b, 0, b.length, new MessageProp(p), s, r, k, null);
    static final Maker WRAP3 = (t, b, p, s, r, k) ->
            new WrapToken3(t, b, 0, b.length, new MessageProp(p), s, r, k, null);

    /** The peer (other role) unwraps the token; checks payload, privacy and sequence number. */
    static void assertUnwraps(Krb5Token3 peer, boolean privacy, int seq) throws GSSException {
        // In the callers here the receiver was built with privacy false, so a true privacy flag
        // can only come from the flags byte of the token.
        Krb5Token3 got = (Krb5Token3) peer.unwrap();
        assertArrayEquals(MSG, got.getPayload());
        assertEquals(privacy, got.msgProp.getPrivacy());
        assertEquals(seq, got.seqNumber);
    }

    static void roundTrips(Maker sender, Maker receiver) throws GSSException {
        for (int eType : new int[] {17, 18}) {
            EncryptionKey key = key(eType);
            for (boolean privacy : new boolean[] {false, true}) {
                // Every pairing of etype 17 or 18 with privacy off or on is wrapped with sequence
                // number 9.
                byte[] token = sender.make(1, MSG, privacy, 9, true, key).wrap();
                // 05 04, flags (sealed bit), filler, EC (checksum length when not sealed), RRC, sequence
                assertArrayEquals(new byte[] {5, 4, (byte) (privacy ? 2 : 0), -1, 0,
                    (byte) (privacy ? 0 : 12), 0, 0, 0, 0, 0, 0, 0, 0, 0, 9}, Arrays.copyOf(token, 16));
                // Without privacy the message follows the 16-byte header in the clear. With
                // privacy those bytes are cipher text and must differ from MSG.
                assertEquals(!privacy, Arrays.equals(MSG, Arrays.copyOfRange(token, 16, 16 + MSG.length)));
                // The receiver learns privacy and the sequence number only from the token, not
                // from its own arguments.
                assertUnwraps(receiver.make(2, token, false, 0, false, key), privacy, 9);
            }
        }
    }

    @Test
    void krbTokenWrapsAndUnwraps() throws Exception {
        roundTrips(KRB, KRB);
    }

    @Test
    void wrapToken3WrapsAndUnwrapsAndKrbTokenReadsIt() throws Exception {
        roundTrips(WRAP3, WRAP3);
        // A token written by WrapToken3 must also be readable by KrbToken, so both classes use one
        // format.
        roundTrips(WRAP3, KRB);
    }

    @Test
    void krbStreamTokenUnwrapsWhatItReads() throws Exception {
        for (int eType : new int[] {17, 18}) {
            EncryptionKey key = key(eType);
            for (boolean privacy : new boolean[] {false, true}) {
                byte[] token = KRB.make(1, MSG, privacy, 4, true, key).wrap();
                // the token arrives in two pieces
                InputStream in = new SequenceInputStream(new ByteArrayInputStream(token, 0, 20),
                        new ByteArrayInputStream(token, 20, token.length - 20));
                assertUnwraps(new KrbStreamToken(2, null, in, new MessageProp(false), 0, false, key), privacy, 4);
            }
        }
    }

    @Test
    void changedTokensAndTheSendersRoleAreRefused() throws Exception {
        for (Maker maker : new Maker[] {KRB, WRAP3}) {
            EncryptionKey key = key(18);
            byte[] plain = maker.make(1, MSG, false, 1, true, key).wrap();
            byte[] sealed = maker.make(1, MSG, true, 1, true, key).wrap();
            // message, checksum, sequence number, EC of a token in the clear
            for (int at : new int[] {16, plain.length - 1, 8, 5}) {
                byte[] changed = plain.clone();
                changed[at] ^= 1;
                assertMajor(GSSException.BAD_MIC, () -> maker.make(2, changed, false, 0, false, key).unwrap());
            }
            // A receiver with the sender's own role true checks under the other key usage, so even
            // an unchanged token fails.
            assertMajor(GSSException.BAD_MIC, () -> maker.make(2, plain, false, 0, true, key).unwrap());
            // cipher text, the sealed bit, the role: decryption fails
            byte[] changed = sealed.clone();
            // Byte 20 lies in the encrypted body that follows the 16-byte header.
            changed[20] ^= 1;
            byte[] unsealed = sealed.clone();
            // Clearing the sealed bit makes the receiver treat the cipher text as a message in the
            // clear plus a checksum.
            unsealed[2] = 0;
            for (byte[] token : new byte[][] {changed, unsealed}) {
                // Only the exception type is fixed for these two cases, not their major codes.
                assertThrows(GSSException.class, () -> maker.make(2, token, false, 0, false, key).unwrap());
            }
            // A sealed token read with the sender's role fails to decrypt, which is reported as
            // FAILURE rather than BAD_MIC.
            assertMajor(GSSException.FAILURE, () -> maker.make(2, sealed, false, 0, true, key).unwrap());
            byte[] micId = plain.clone();
            // Id 04 marks a MIC token, so both wrap readers refuse it as DEFECTIVE_TOKEN.
            micId[0] = 4;
            assertMajor(GSSException.DEFECTIVE_TOKEN, () -> maker.make(2, micId, false, 0, false, key).unwrap());
        }
    }
}
