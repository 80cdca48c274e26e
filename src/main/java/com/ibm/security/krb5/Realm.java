/*
 * Wraps a realm name as an immutable value that compares and hashes by its string. The constructor
 * rejects null, empty names and names containing '/' or a NUL character, throwing RealmException
 * with code 600.
 */
package com.ibm.security.krb5;

import com.ibm.security.krb5.internal.RealmException;

/**
 * A Kerberos realm name.
 */
public class Realm {

    private final String name;

    public Realm(String name) throws RealmException {
        if (name == null || name.isEmpty() || name.indexOf('/') >= 0
                || name.indexOf('\0') >= 0) {
            throw new RealmException(600, name);
        }
        this.name = name;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof Realm && name.equals(((Realm) other).name);
    }

    @Override
    public int hashCode() {
        return name.hashCode();
    }

    @Override
    public String toString() {
        return name;
    }
}
