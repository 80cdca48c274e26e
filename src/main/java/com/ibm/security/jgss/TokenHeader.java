/*
 * Frames a mechanism token in the GSS-API initial-token wrapper, and takes that wrapper apart
 * again. The first constructor keeps an OID and a mechanism token, which asn1Encode then frames.
 * The parsing constructors read the OID and, when asked, the bytes that follow it. The stream
 * constructor first collects exactly one DER value through read and readByte, then parses those
 * bytes like a byte array. Each IOException met while parsing ends as a GSSException with major
 * code DEFECTIVE_TOKEN.
 */
package com.ibm.security.jgss;

import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.Oid;

/**
 * The framing of a GSS-API token (RFC 2743 3.1): [APPLICATION 0] holding
 * the mechanism's OID and then the mechanism's own token.
 */
public class TokenHeader {

    /**
     * The constructed [APPLICATION 0] tag that must open every framed token.
     */
    private static final byte TAG = 0x60;

    private Oid mechanism;
    private byte[] mechToken;

    public TokenHeader(Oid mechanism, byte[] mechToken) {
        this.mechanism = mechanism;
        // Cloned so that later writes to the caller's array do not change this token.
        this.mechToken = mechToken.clone();
    }

    /** Parses a framed token; with readMechToken false only the OID is taken. */
    public TokenHeader(byte[] token, boolean readMechToken) throws GSSException {
        try {
            DerValue outer = new DerInputStream(token).getDerValue();
            if (outer.getTag() != TAG) {
                throw new IOException("No GSS token framing");
            }
            DerInputStream in = outer.getData();
            mechanism = new Oid(in.getOID().toString());
            if (readMechToken) {
                byte[] all = outer.toByteArray();
                // The mechanism token is the last in.available() bytes of the outer value, which
                // is whatever it holds after the OID.
                mechToken = Arrays.copyOfRange(all, all.length - in.available(), all.length);
            }
        } catch (IOException e) {
            // The IOException's message serves as the key, and PropertyResource returns a key as
            // its own text.
            I18NException.throwGSSException(GSSException.DEFECTIVE_TOKEN, 0, e.getMessage());
        }
    }

    /** Reads one framed token from the stream. */
    public TokenHeader(InputStream in, boolean readMechToken) throws GSSException {
        this(read(in), readMechToken);
    }

    private static byte[] read(InputStream in) throws GSSException {
        try {
            ByteArrayOutputStream token = new ByteArrayOutputStream();
            token.write(readByte(in));
            int first = readByte(in);
            token.write(first);
            int length = first;
            // This reads a DER length. Below 0x80 the byte is the length itself. From 0x81 to 0x84
            // it gives one to four following length bytes, so 82 01 2C gives 0x012C = 300. 0x80
            // and anything above 0x84 are rejected.
            if (first > 0x80 && first <= 0x84) {
                length = 0;
                for (int i = 0; i < first - 0x80; i++) {
                    int b = readByte(in);
                    token.write(b);
                    length = (length << 8) | b;
                }
            } else if (first >= 0x80) {
                throw new IOException("Bad token length");
            }
            // The tag, the length bytes and the content are all kept, so the result parses again
            // as one DER value.
            token.write(in.readNBytes(length));
            return token.toByteArray();
        } catch (IOException e) {
            I18NException.throwGSSException(GSSException.DEFECTIVE_TOKEN, 0, e.getMessage());
            return null;
        }
    }

    private static int readByte(InputStream in) throws IOException {
        int b = in.read();
        if (b < 0) {
            throw new IOException("Token ends early");
        }
        return b;
    }

    public Oid getMechanism() {
        return mechanism;
    }

    public byte[] getMechToken() {
        // Null when the token was parsed with readMechToken false.
        return mechToken;
    }

    /** The framed token. */
    public byte[] asn1Encode() throws GSSException {
        DerOutputStream content = new DerOutputStream();
        content.writeBytes(mechanism.getDER());
        content.writeBytes(mechToken);
        DerOutputStream out = new DerOutputStream();
        out.write(TAG, content);
        return out.toByteArray();
    }
}
