/*
 * Tests the SPNEGO NegTokenTarg encoding of TargNegToken. Each test builds a token from its four
 * optional fields (negotiation result, mechanism OID, response token and mechListMIC), encodes it
 * to DER and parses it back. The system property com.ibm.security.jgss.useMSInterop changes how
 * the response and MIC fields are written and read. It is therefore cleared after every test, so
 * that no test sees another test's setting.
 */
package com.ibm.security.jgss.mech.spnego;

import static org.junit.jupiter.api.Assertions.*;

import com.ibm.security.util.DerInputStream;

import org.ietf.jgss.Oid;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class TargNegTokenTest {

    static final String INTEROP = "com.ibm.security.jgss.useMSInterop";

    @AfterEach
    void interopOff() {
        // The property is global to the JVM, so it is cleared even when a test fails before its
        // own clearProperty.
        System.clearProperty(INTEROP);
    }

    static TargNegToken roundTrip(TargNegToken token) throws Exception {
        return new TargNegToken(new DerInputStream(token.encode()));
    }

    @Test
    void everyFieldSurvivesEncodeAndParse() throws Exception {
        Oid krb5 = new Oid("1.2.840.113554.1.2.2");
        byte[] response = {1, 2, 3};
        // 300 bytes needs a multi-byte DER length, and the non-zero last byte shows that the end
        // of the array is kept.
        byte[] mic = new byte[300];
        mic[299] = 7;
        TargNegToken back = roundTrip(new TargNegToken(TargNegToken.REJECT, krb5, response, mic));
        assertEquals(TargNegToken.REJECT, back.getNegResult());
        assertEquals(krb5, back.getMechType());
        assertArrayEquals(response, back.getResponseToken());
        assertArrayEquals(mic, back.getMechListMIC());
    }

    @Test
    void eachFieldAloneAndNone() throws Exception {
        // Each optional field is tried alone, so a missing field must not shift how the others are
        // parsed.
        TargNegToken back = roundTrip(new TargNegToken(TargNegToken.ACCEPT_INCOMPLETE, null, null, null));
        assertEquals(TargNegToken.ACCEPT_INCOMPLETE, back.getNegResult());
        assertNull(back.getMechType());
        // 1.3.6.1.5.5.2 is the SPNEGO OID, used here only as some OID value.
        assertEquals(new Oid("1.3.6.1.5.5.2"),
                roundTrip(new TargNegToken(null, new Oid("1.3.6.1.5.5.2"), null, null)).getMechType());
        assertArrayEquals(new byte[] {9},
                roundTrip(new TargNegToken(null, null, new byte[] {9}, null)).getResponseToken());
        assertArrayEquals(new byte[] {8},
                roundTrip(new TargNegToken(null, null, null, new byte[] {8})).getMechListMIC());
        TargNegToken empty = roundTrip(new TargNegToken(null, null, null, null));
        assertNull(empty.getNegResult());
        assertNull(empty.getResponseToken());
        assertNull(empty.getMechListMIC());
    }

    @Test
    void msInteropWritesResponseAsMicAndSkipsMicOnRead() throws Exception {
        byte[] response = {4, 5};
        TargNegToken token = new TargNegToken(TargNegToken.ACCEPT_COMPLETED, null, response, null);
        // Without the property, a token with a response and no MIC reads back with no MIC.
        assertNull(roundTrip(token).getMechListMIC());

        System.setProperty(INTEROP, "true");
        // With the property set, the encoding also writes the response bytes into the MIC field,
        // and reading ignores that MIC while keeping the response.
        byte[] encoded = token.encode();
        TargNegToken readWithInterop = new TargNegToken(new DerInputStream(encoded));
        assertNull(readWithInterop.getMechListMIC());
        assertArrayEquals(response, readWithInterop.getResponseToken());

        System.clearProperty(INTEROP);
        // Read without the property, the same bytes show the copied response as the MIC.
        assertArrayEquals(response, new TargNegToken(new DerInputStream(encoded)).getMechListMIC());
    }

    @Test
    void unknownFieldIsRefused() {
        // SEQUENCE { [4] { INTEGER 0 } }
        byte[] bad = {0x30, 0x05, (byte) 0xa4, 0x03, 0x02, 0x01, 0x00};
        // Only tags [0] to [3] are defined for this sequence, so [4] makes the parser throw an
        // IOException.
        assertThrows(java.io.IOException.class, () -> new TargNegToken(new DerInputStream(bad)));
    }
}
