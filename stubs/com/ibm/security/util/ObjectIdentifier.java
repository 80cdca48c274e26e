/*
 * Stand-in for the maker's ASN.1 object identifier, which cannot be had.
 * The DER encoding is handed on to the JDK's org.ietf.jgss.Oid.
 */
package com.ibm.security.util;

import java.io.IOException;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.Oid;

public class ObjectIdentifier {

    private final Oid oid;

    /** From the dotted form, such as "1.2.840.113554.1.2.2". */
    public ObjectIdentifier(String dotted) throws IOException {
        try {
            oid = new Oid(dotted);
        } catch (GSSException e) {
            throw new IOException(e.getMessage(), e);
        }
    }

    /** From the whole DER encoding, tag and length included. */
    ObjectIdentifier(byte[] der) throws IOException {
        try {
            oid = new Oid(der);
        } catch (GSSException e) {
            throw new IOException(e.getMessage(), e);
        }
    }

    byte[] encode() throws IOException {
        try {
            return oid.getDER();
        } catch (GSSException e) {
            throw new IOException(e.getMessage(), e);
        }
    }

    @Override
    public String toString() {
        return oid.toString();
    }
}
