/*
 * Round-trips DES3 wrap tokens through BaseToken's array and stream factories, both sealed and in
 * the clear. It also checks that changed bytes, a wrong token id, a wrong SGN_ALG and a token from
 * the wrong side are each refused with the expected major code. Tokens are made by wrap with role
 * true and read back by unwrap with role false.
 */
package com.ibm.security.jgss.mech.krb5;

import static org.junit.jupiter.api.Assertions.*;

import com.ibm.security.krb5.EncryptionKey;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.MessageProp;
import org.junit.jupiter.api.Test;

class BaseTokenTest {

    static byte[] wrap(byte[] msg, boolean privacy, EncryptionKey key) throws Exception {
        // Builds the sending token with QOP 0, mode 99 and role true.
        return BaseToken.newArrayToken(1, msg, 0, msg.length, new MessageProp(0, privacy), 99, true, key).wrap();
    }

    static GssToken unwrap(byte[] token, boolean role, EncryptionKey key) throws Exception {
        // Parses a received token; the role must be the opposite of the sender's for the token to
        // be accepted.
        return BaseToken.newArrayToken(2, token, 0, token.length, new MessageProp(0, false), 0, role, key).unwrap();
    }

    /** DES3 wrap as array and stream, sealed and in the clear, with and without padding to a full block. */
    @Test
    void des3WrapRoundTrip() throws Exception {
        // Uses etype 16, des3-cbc-sha1-kd.
        EncryptionKey key = WrapTokenTest.key(16);
        // The messages are 27 and 16 bytes long; only 16 is a multiple of the 8-byte DES block.
        for (String text : new String[] {"a message of 27 bytes: wrap", "sixteen byte msg"}) {
            byte[] msg = text.getBytes(StandardCharsets.US_ASCII);
            for (boolean privacy : new boolean[] {true, false}) {
                byte[] token = wrap(msg, privacy, key);
                String latin = new String(token, StandardCharsets.ISO_8859_1);
                // ISO-8859-1 maps each byte to one char, so the plain text appears in the token
                // exactly when it was not sealed.
                assertEquals(privacy, !latin.contains(text));
                // The array parse and the stream parse must both give back the message, the
                // privacy flag and mode 99.
                BaseToken[] received = {(BaseToken) unwrap(token, false, key),
                    (BaseToken) BaseToken.newStreamToken(2, new ByteArrayInputStream(token),
                            new MessageProp(0, false), 0, false, key).unwrap()};
                for (BaseToken t : received) {
                    assertArrayEquals(msg, t.getWrappedToken());
                    assertEquals(privacy, t.messageProp.getPrivacy());
                    assertEquals(99, t.getMode());
                }
            }
        }
    }

    @Test
    void refusals() throws Exception {
        EncryptionKey key = WrapTokenTest.key(16);
        byte[] msg = "a message".getBytes(StandardCharsets.US_ASCII);
        for (boolean privacy : new boolean[] {true, false}) {
            byte[] token = wrap(msg, privacy, key);
            // a changed message
            byte[] changed = token.clone();
            // Flips one bit nine bytes from the end, which must fail the checksum.
            changed[changed.length - 9] ^= 1;
            assertEquals(GSSException.BAD_MIC, WrapTokenTest.major(() -> unwrap(changed, false, key)));
            // a wrong token id (02 01 follows the 13 bytes of framing), a wrong SGN_ALG (RC4's)
            byte[] badId = token.clone();
            badId[13] = 1;
            assertEquals(GSSException.DEFECTIVE_TOKEN, WrapTokenTest.major(() -> unwrap(badId, false, key)));
            byte[] badAlg = token.clone();
            // Byte 15 starts SGN_ALG, because the 2-byte token id sits at bytes 13 and 14.
            badAlg[15] = 0x11;
            assertEquals(GSSException.BAD_QOP, WrapTokenTest.major(() -> unwrap(badAlg, false, key)));
            // a token from the receiver's own side
            assertThrows(GSSException.class, () -> unwrap(token, true, key));
        }
    }
}
