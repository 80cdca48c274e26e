/*
 * Stand-in for the maker's hex dump encoder, which cannot be had: only the
 * members that the library calls, written from those calls.
 */
package com.ibm.misc;

import java.util.HexFormat;

public class HexDumpEncoder {

    /** Returns the bytes as hex pairs separated by spaces, on one line. */
    public String encode(byte[] bytes) {
        return HexFormat.ofDelimiter(" ").withUpperCase().formatHex(bytes);
    }

    /**
     * Returns a dump of the bytes, 16 to a line, each line led by its
     * offset and followed by the printable characters.
     */
    public String encodeBuffer(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (int line = 0; line < bytes.length; line += 16) {
            int end = Math.min(line + 16, bytes.length);
            sb.append(String.format("%04X: ", line));
            for (int i = line; i < line + 16; i++) {
                sb.append(i < end ? String.format("%02X ", bytes[i] & 0xff) : "   ");
            }
            for (int i = line; i < end; i++) {
                char c = (char) (bytes[i] & 0xff);
                sb.append(c >= 0x20 && c < 0x7f ? c : '.');
            }
            sb.append('\n');
        }
        return sb.toString();
    }
}
