/*
 * Tests the MIC token of Krb5Token2 for AES keys (etypes 17 and 18). A sender built with create(1,
 * ...) and wrap() produces bytes that a receiver built with create(2, ...) and unwrap() verifies
 * through process() against the message. The helpers fix the roles: the sender takes role true and
 * the receiver false. The tests flip one of message, role, key, header byte or token id to check
 * the major code of each refusal. A DES3 key is refused with BAD_QOP both when sending and when
 * receiving from a stream.
 */
package com.ibm.security.jgss.mech.krb5;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.*;

import com.ibm.misc.HexDumpEncoder;
import com.ibm.security.jgss.Debug;
import com.ibm.security.jgss.DebugTest;
import com.ibm.security.krb5.EncryptionKey;

import java.io.ByteArrayInputStream;
import java.security.SecureRandom;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.MessageProp;
import org.junit.jupiter.api.Test;

class Krb5Token2Test {

    static final byte[] MSG = "a message under a MIC".getBytes(UTF_8);

    static EncryptionKey key(int eType) {
        // Etype 18 needs a 32-byte key and every other etype here gets 16 bytes. The bytes are
        // random, so two calls give unrelated keys, which the wrong-key case below relies on.
        byte[] bytes = new byte[eType == 18 ? 32 : 16];
        new SecureRandom().nextBytes(bytes);
        return new EncryptionKey(eType, bytes);
    }

    /** The initiator's MIC token over MSG, which sits at offset 3 of a larger array. */
    static byte[] mic(EncryptionKey key, int seq) throws GSSException {
        // Three spare bytes before the message and two after it check that create reads only from
        // the given offset and length, not the whole array.
        byte[] buffer = new byte[MSG.length + 5];
        System.arraycopy(MSG, 0, buffer, 3, MSG.length);
        // Type 1 with role true is the initiator sending, and wrap() returns the finished token
        // bytes.
        return Krb5Token2.create(1, buffer, 3, MSG.length, new MessageProp(false), seq,
                true, key, new byte[] {0}).wrap();
    }

    static Krb5Token2 received(byte[] token, boolean role, EncryptionKey key) throws GSSException {
        // Type 2 parses a received token. unwrap() reads only the header; the checksum is checked
        // later by process against the message, as the refusal test shows.
        return (Krb5Token2) Krb5Token2.create(2, token, 0, token.length, new MessageProp(false),
                0, role, key, null).unwrap();
    }

    static void assertMajor(int major, org.junit.jupiter.api.function.Executable run) {
        // WrapTokenTest.major asserts that a GSSException is thrown and returns its major code.
        assertEquals(major, WrapTokenTest.major(run));
    }

    @Test
    void peerVerifiesTheMicOfBothAesTypes() throws Exception {
        for (int eType : new int[] {17, 18}) {
            EncryptionKey key = key(eType);
            byte[] token = mic(key, 300);
            // For both key sizes the token is the 16-byte header followed by a 12-byte checksum.
            assertEquals(16 + 12, token.length);
            // Token id 04 04, then flags 0 (sent by the initiator), then five filler bytes of
            // 0xFF.
            assertArrayEquals(new byte[] {4, 4, 0, -1, -1, -1, -1, -1}, java.util.Arrays.copyOf(token, 8));
            Krb5Token2 got = received(token, false, key);
            // The unmarshal category is on only around process, so the captured trace covers the
            // verification; it is unset right after so that later tests run with it off.
            GssToken.debug.set(Debug.OPTS_CAT_UNMARSHAL);
            String trace = DebugTest.captured(() -> assertDoesNotThrow(() -> got.process(MSG, 0, MSG.length)));
            GssToken.debug.unset(Debug.OPTS_CAT_UNMARSHAL);
            assertFalse(trace.contains(new HexDumpEncoder().encodeBuffer(key.getBytes())), "the trace shows the key");
            // The sequence number given to mic must come back from the header field.
            assertEquals(300, got.getSequenceNumber());
        }
    }

    @Test
    void peerVerifiesTheMicReadFromAStream() throws Exception {
        for (int eType : new int[] {17, 18}) {
            EncryptionKey key = key(eType);
            Krb5Token2 sender = Krb5Token2.create(1, MSG, 0, MSG.length, new MessageProp(false), 5,
                    true, key, null);
            // The stream form of create reads the token inside the framing that wrapHeader adds
            // around wrap()'s bytes; the array form takes the bare token.
            byte[] framed = sender.wrapHeader(sender.wrap());
            Krb5Token2 got = (Krb5Token2) Krb5Token2.create(2, new ByteArrayInputStream(framed),
                    new MessageProp(false), 0, false, key, null).unwrap();
            got.process(MSG, 0, MSG.length);
            assertEquals(5, got.getSequenceNumber());
        }
    }

    @Test
    void changedMessageTokenOrRoleAndOtherKeysAreRefused() throws Exception {
        for (int eType : new int[] {17, 18}) {
            EncryptionKey key = key(eType);
            byte[] token = mic(key, 1);
            byte[] changed = MSG.clone();
            // Flipping one bit keeps the length but changes the checksum input, so process ends in
            // BAD_MIC.
            changed[0] ^= 1;
            assertMajor(GSSException.BAD_MIC, () -> received(token, false, key).process(changed, 0, changed.length));
            // the same role as the sender's takes the other key usage
            assertMajor(GSSException.BAD_MIC, () -> received(token, true, key).process(MSG, 0, MSG.length));
            // a wrong key of the same etype
            assertMajor(GSSException.BAD_MIC, () -> received(token, false, key(eType)).process(MSG, 0, MSG.length));
            byte[] badHeader = token.clone();
            // Byte 11 lies in the sequence number field, which the checksum also covers, so the
            // token still parses but fails verification.
            badHeader[11] ^= 1;
            assertMajor(GSSException.BAD_MIC, () -> received(badHeader, false, key).process(MSG, 0, MSG.length));
            byte[] wrapId = token.clone();
            // Id 05 belongs to the wrap token, so the MIC parser refuses the token already in
            // unwrap, before any checksum is computed.
            wrapId[0] = 5;
            assertMajor(GSSException.DEFECTIVE_TOKEN, () -> received(wrapId, false, key));
        }
        // Etype 16 gets BAD_QOP even from an empty stream, so the etype is checked before any byte
        // is read.
        EncryptionKey des3 = new EncryptionKey(16, new byte[24]);
        assertMajor(GSSException.BAD_QOP, () -> mic(des3, 1));
        assertMajor(GSSException.BAD_QOP, () -> Krb5Token2.create(2, new ByteArrayInputStream(new byte[0]),
                new MessageProp(false), 0, false, des3, null));
    }
}
