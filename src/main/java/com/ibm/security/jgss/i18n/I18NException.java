/*
 * Builds exceptions whose text comes from PropertyResource's general instance, for a key and
 * optional arguments, and throws them. Each static helper always throws, so a caller that must
 * return a value still needs a return after the call. The forms without args pass null, which
 * gives the key's text unformatted.
 */
package com.ibm.security.jgss.i18n;

import java.io.IOException;

import org.ietf.jgss.GSSException;

/**
 * An exception whose message is looked up by key in the general
 * {@link PropertyResource}, with static helpers that throw the exception
 * types the library reports.
 */
public class I18NException extends Exception {

    private static final long serialVersionUID = 1L;

    public I18NException(String message) {
        super(message);
    }

    /**
     * Every helper goes through this lookup. With args, PropertyResource fills the text's {n}
     * places, or appends the args after the text.
     */
    private static String message(String key, Object[] args) {
        return PropertyResource.getGeneralInstance().getString(key, args);
    }

    public static void throwGSSException(int major, int minor, String key)
            throws GSSException {
        throwGSSException(major, minor, key, null);
    }

    public static void throwGSSException(int major, int minor, String key,
            Object[] args) throws GSSException {
        throw new GSSException(major, minor, message(key, args));
    }

    public static void throwIllegalArgumentException(String key) {
        throwIllegalArgumentException(key, null);
    }

    public static void throwIllegalArgumentException(String key, Object[] args) {
        throw new IllegalArgumentException(message(key, args));
    }

    public static void throwIllegalStateException(String key) {
        throwIllegalStateException(key, null);
    }

    public static void throwIllegalStateException(String key, Object[] args) {
        throw new IllegalStateException(message(key, args));
    }

    public static void throwIOException(String key) throws IOException {
        throwIOException(key, null);
    }

    public static void throwIOException(String key, Object[] args)
            throws IOException {
        throw new IOException(message(key, args));
    }

    /**
     * The only helper that throws the library's own checked I18NException.
     */
    public static void throwException(String key, Object[] args)
            throws I18NException {
        throw new I18NException(message(key, args));
    }
}
