/*
 * Fills a new array of n bytes from one shared SecureRandom.
 */
package com.ibm.security.krb5.internal.crypto;

import java.security.SecureRandom;

/**
 * Random bytes for confounders and keys.
 */
public class RandomBytesSource {

    private static final SecureRandom random = new SecureRandom();

    /**
     * An n of 0 gives an empty array, and a negative n throws NegativeArraySizeException.
     */
    public static byte[] randomBytes(int n) {
        byte[] bytes = new byte[n];
        random.nextBytes(bytes);
        return bytes;
    }
}
