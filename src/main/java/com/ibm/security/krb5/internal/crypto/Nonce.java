/*
 * Nonces come from one shared SecureRandom, with the sign bit cleared.
 */
package com.ibm.security.krb5.internal.crypto;

import java.security.SecureRandom;

/**
 * Random nonces for KDC requests.
 */
public class Nonce {

    private static final SecureRandom random = new SecureRandom();

    public static int value() {
        // The result is always between 0 and 2^31 - 1.
        return random.nextInt() & 0x7fffffff;
    }
}
