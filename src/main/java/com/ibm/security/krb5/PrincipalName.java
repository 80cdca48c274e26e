/*
 * Holds a Kerberos principal as a name type, its component strings and an optional realm. It can
 * be built from parts, from "a/b@REALM" text, or from DER, and it gives back the DER encoding, a
 * default salt and a text form. Components are copied when the object is built and when they are
 * handed out, so the array held here cannot be changed from outside. A null realm means none is
 * known. That affects the salt, toString and match.
 */
package com.ibm.security.krb5;

import com.ibm.security.krb5.internal.RealmException;
import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A Kerberos principal name (RFC 4120 5.2.2): its name type, its
 * components and its realm.
 */
public class PrincipalName {

    public static final int KRB_NT_PRINCIPAL = 1;
    public static final int KRB_NT_SRV_INST = 2;

    public static final String TGS_DEFAULT_SRV_NAME = "krbtgt";

    private final int nameType;
    private final String[] nameStrings;
    private final Realm nameRealm;

    public PrincipalName(int nameType, String[] nameStrings, Realm realm) {
        this.nameType = nameType;
        // The array is copied so that the caller cannot change the components after construction.
        this.nameStrings = nameStrings.clone();
        this.nameRealm = realm;
    }

    /**
     * From the form "name/instance@REALM"; without "@REALM" the name has
     * no realm.
     */
    public PrincipalName(String name, int nameType) throws RealmException {
        // Only the last '@' splits off the realm. "host/h1@R" gives components ["host", "h1"] and
        // realm R; "alice" gives ["alice"] and no realm.
        int at = name.lastIndexOf('@');
        this.nameType = nameType;
        // String.split drops trailing empty strings, so "a/" yields the single component "a".
        this.nameStrings = (at < 0 ? name : name.substring(0, at)).split("/");
        this.nameRealm = at < 0 ? null : new Realm(name.substring(at + 1));
    }

    /** Parses the ASN.1 PrincipalName; the realm is given apart. */
    public PrincipalName(DerValue encoding, Realm realm) throws IOException {
        int type = 0;
        List<String> names = new ArrayList<>();
        for (DerValue field : new DerInputStream(encoding.toByteArray()).getSequence(2)) {
            if (field.isContextSpecific((byte) 0)) {
                type = field.getData().getInteger();
            } else if (field.isContextSpecific((byte) 1)) {
                // Field [1] wraps a SEQUENCE of GeneralStrings, which are read one by one until
                // its contents run out.
                DerInputStream in = field.getData().getDerValue().getData();
                while (in.available() > 0) {
                    names.add(in.getGeneralString());
                }
            }
        }
        this.nameType = type;
        this.nameStrings = names.toArray(new String[0]);
        this.nameRealm = realm;
    }

    /** The ticket-granting service krbtgt/r1@r2. */
    public static PrincipalName tgsService(String r1, String r2)
            throws KrbException {
        // For example, tgsService("A", "B") is krbtgt/A@B, with the service-instance name type.
        return new PrincipalName(KRB_NT_SRV_INST,
                new String[] {TGS_DEFAULT_SRV_NAME, r1}, new Realm(r2));
    }

    public byte[] asn1Encode() {
        DerOutputStream names = new DerOutputStream();
        for (String name : nameStrings) {
            names.putGeneralString(name);
        }
        DerOutputStream fields = new DerOutputStream()
                .putExplicit(0, new DerOutputStream().putInteger(nameType))
                .putExplicit(1, new DerOutputStream().putSequence(names));
        return new DerOutputStream().putSequence(fields).toByteArray();
    }

    public int getNameType() {
        return nameType;
    }

    public String[] getNameStrings() {
        // Returns a copy, so callers cannot alter the components.
        return nameStrings.clone();
    }

    public Realm getRealm() {
        return nameRealm;
    }

    public String getRealmAsString() {
        return nameRealm == null ? null : nameRealm.toString();
    }

    public String getRealmString() {
        return getRealmAsString();
    }

    /** The default salt: the realm, then the components. */
    public String getSalt() {
        // With realm "R" and components "host" and "h1", the salt is "Rhosth1". A missing realm
        // adds nothing.
        StringBuilder salt = new StringBuilder(nameRealm == null ? "" : nameRealm.toString());
        for (String name : nameStrings) {
            salt.append(name);
        }
        return salt.toString();
    }

    /**
     * True when the components are the same and, where both names have a
     * realm, the realms are too.
     */
    public boolean match(PrincipalName other) {
        // Realms are compared only when both names have one, so "a" matches "a@R". The components
        // must be equal, element by element and in the same order.
        return other != null && Arrays.equals(nameStrings, other.nameStrings)
                && (nameRealm == null || other.nameRealm == null
                        || nameRealm.equals(other.nameRealm));
    }

    @Override
    public String toString() {
        // The components are joined with "/", and "@realm" is appended only when a realm is known.
        return String.join("/", nameStrings)
                + (nameRealm == null ? "" : "@" + nameRealm);
    }
}
