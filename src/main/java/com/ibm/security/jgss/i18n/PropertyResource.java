package com.ibm.security.jgss.i18n;

import java.text.MessageFormat;
import java.util.Arrays;

/**
 * The message texts of the library, looked up by key. The texts are the
 * library's own masked strings, so a key is its own text.
 */
public class PropertyResource {

    private static final PropertyResource general = new PropertyResource();

    public static PropertyResource getGeneralInstance() {
        return general;
    }

    public String getString(String key) {
        return key;
    }

    /**
     * Returns the text of key with args put in its places; args that the
     * text has no place for follow it.
     */
    public String getString(String key, Object[] args) {
        String text = getString(key);
        if (args == null || args.length == 0) {
            return text;
        }
        String formatted = MessageFormat.format(text, args);
        return formatted.equals(text) ? text + " " + Arrays.toString(args)
                : formatted;
    }
}
