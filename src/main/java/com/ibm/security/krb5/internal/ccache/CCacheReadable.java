package com.ibm.security.krb5.internal.ccache;

/**
 * What reads a credentials cache file.
 */
public interface CCacheReadable {
}
