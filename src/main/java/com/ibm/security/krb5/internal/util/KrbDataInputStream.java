package com.ibm.security.krb5.internal.util;

import java.io.BufferedInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * An input stream of big-endian integers and of data that a 32-bit length
 * leads, as credentials cache files hold them.
 */
public class KrbDataInputStream extends BufferedInputStream {

    public KrbDataInputStream(InputStream in) {
        super(in);
    }

    /** Reads an n-byte big-endian integer (n at most 4). */
    public int read(int n) throws IOException {
        int value = 0;
        for (int i = 0; i < n; i++) {
            int b = read();
            if (b < 0) {
                throw new EOFException();
            }
            value = (value << 8) | b;
        }
        return value;
    }

    public int readIntValue() throws IOException {
        return read(4);
    }

    /** Reads a signed 16-bit integer. */
    public int readShortValue() throws IOException {
        return (short) read(2);
    }

    /** Reads a 32-bit length, then that many bytes. */
    public byte[] readData() throws IOException {
        int length = readIntValue();
        if (length < 0) {
            throw new IOException("Bad data length " + length);
        }
        byte[] data = readNBytes(length);
        if (data.length < length) {
            throw new EOFException();
        }
        return data;
    }

    public String readString() throws IOException {
        return new String(readData(), StandardCharsets.UTF_8);
    }
}
