/*
 * Tests the MIC tokens that WrapToken builds for DES3 (etype 16) and RC4 (etype 23) keys derived
 * from a password. The sender creates a token with type 1 and role true. The receiver rebuilds it
 * with type 2 and role false, either from an array at an offset or from a stream, unwraps the
 * header and then calls transform with the message to check the checksum. The refusal test swaps
 * algorithms, changes the token id or checksum, and uses the sender's own role. Other tests use
 * major to read the major code of an expected GSSException.
 */
package com.ibm.security.jgss.mech.krb5;

import static org.junit.jupiter.api.Assertions.*;

import com.ibm.security.krb5.EncryptionKey;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.MessageProp;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;

class WrapTokenTest {

    static final byte[] MSG = "a message to sign".getBytes(StandardCharsets.US_ASCII);

    static EncryptionKey key(int eType) throws Exception {
        // A fixed password and salt give the same key for an etype on every run.
        return EncryptionKey.acquireSecretKey("secret".toCharArray(), "EXAMPLE.COMalice", eType, null);
    }

    static byte[] mic(EncryptionKey key, int seq) throws Exception {
        // MessageProp(0, false) asks for QOP 0 without privacy.
        return WrapToken.createToken(1, MSG, 0, MSG.length, new MessageProp(0, false), seq, true, key).wrap();
    }

    static int major(Executable e) {
        return assertThrows(GSSException.class, e).getMajor();
    }

    /** Sends a MIC, receives it as array and as stream, checks good and changed messages. */
    static void roundTrip(int eType) throws Exception {
        EncryptionKey key = key(eType);
        byte[] token = mic(key, 4711);
        // Three leading bytes check that createToken reads the token from the given offset.
        byte[] framed = new byte[token.length + 3];
        System.arraycopy(token, 0, framed, 3, token.length);
        WrapToken[] received = {
            (WrapToken) WrapToken.createToken(2, framed, 3, token.length, new MessageProp(0, false), 0, false, key).unwrap(),
            (WrapToken) WrapToken.createStreamToken(2, new ByteArrayInputStream(token), new MessageProp(0, false), 0, false, key).unwrap()};
        for (WrapToken t : received) {
            assertEquals(4711, t.getSequenceNumber());
            // Two bytes before the message check that transform honours offset 2.
            byte[] buf = ("xx" + new String(MSG, StandardCharsets.US_ASCII)).getBytes(StandardCharsets.US_ASCII);
            t.transform(buf, 2, MSG.length);
            // Byte 5 is the fourth message byte; after the good check, the same token object must
            // now fail with BAD_MIC.
            buf[5] ^= 1;
            assertEquals(GSSException.BAD_MIC, major(() -> t.transform(buf, 2, MSG.length)));
        }
    }

    @Test
    void des3MicRoundTrip() throws Exception {
        roundTrip(16);
    }

    @Test
    void rc4MicRoundTrip() throws Exception {
        roundTrip(23);
    }

    @Test
    void refusals() throws Exception {
        EncryptionKey des3 = key(16);
        EncryptionKey rc4 = key(23);
        MessageProp prop = new MessageProp(0, false);
        // a token of the other algorithm
        byte[] rc4Token = mic(rc4, 1);
        // A token of one algorithm read with the other algorithm's key is refused as BAD_QOP, in
        // both directions.
        assertEquals(GSSException.BAD_QOP, major(() -> WrapToken.createToken(2, rc4Token, 0, rc4Token.length, prop, 0, false, des3).unwrap()));
        byte[] des3Token = mic(des3, 1);
        assertEquals(GSSException.BAD_QOP, major(() -> WrapToken.createToken(2, des3Token, 0, des3Token.length, prop, 0, false, rc4).unwrap()));
        for (EncryptionKey key : new EncryptionKey[] {des3, rc4}) {
            byte[] token = mic(key, 7);
            // a wrong token id (01 01 follows the 2 + 11 bytes of framing)
            byte[] badId = token.clone();
            badId[13] = 2;
            assertEquals(GSSException.DEFECTIVE_TOKEN, major(() -> WrapToken.createToken(2, badId, 0, badId.length, prop, 0, false, key).unwrap()));
            // a token from the receiver's own side, and one whose checksum changed
            // (RC4's sequence key and DES3's IV come from it: then unwrap refuses)
            assertThrows(GSSException.class, () -> WrapToken.createToken(2, token, 0, token.length, prop, 0, true, key).unwrap());
            byte[] badSum = token.clone();
            badSum[badSum.length - 1] ^= 1;
            // A changed checksum may be caught in unwrap or in transform; the lambda covers both,
            // so only the exception type is fixed.
            assertThrows(GSSException.class, () -> ((WrapToken) WrapToken.createToken(2, badSum, 0, badSum.length,
                    prop, 0, false, key).unwrap()).transform(MSG, 0, MSG.length));
        }
    }
}
