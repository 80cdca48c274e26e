package com.ibm.security.jgss;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.Oid;

/**
 * The GSS-API mechanisms of the library, by OID. The GSS manager that
 * selects among them is not part of this library: only the OID that the
 * krb5 tokens frame themselves with is here.
 */
public class GSSManagerImpl {

    /** The Kerberos v5 mechanism, 1.2.840.113554.1.2.2 (RFC 1964). */
    public static final Oid MECH_TYPE_KRB5 = oid("1.2.840.113554.1.2.2");

    private static Oid oid(String dotted) {
        try {
            return new Oid(dotted);
        } catch (GSSException e) {
            throw new ExceptionInInitializerError(e);
        }
    }
}
