/*
 * Tests how Debug switches categories on and off, both with defaults and with a given BitSet. It
 * checks that out prints only under a category that is on, and it reads the printed text by
 * capturing System.out.
 */
package com.ibm.security.jgss;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.BitSet;

import org.junit.jupiter.api.Test;

public class DebugTest {

    /**
     * Swaps System.out for an in-memory stream and restores it in finally, so a throwing action
     * still leaves System.out as it was.
     */
    public static String captured(Runnable action) {
        PrintStream saved = System.out;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        System.setOut(new PrintStream(bytes, true));
        try {
            action.run();
        } finally {
            System.setOut(saved);
        }
        return bytes.toString();
    }

    @Test
    void categoriesSwitchAndOnlyOnesThatAreOnPrint() {
        // no debug property: the application category is on
        Debug debug = new Debug();
        assertTrue(debug.on(Debug.OPTS_CAT_APPLICATION));
        assertFalse(debug.on(Debug.OPTS_CAT_WRAP));

        // A category that is off prints nothing at all, not even an empty line.
        assertEquals("", captured(() -> debug.out(Debug.OPTS_CAT_WRAP, "hidden line")));
        debug.set(Debug.OPTS_CAT_WRAP);
        assertTrue(captured(() -> debug.out(Debug.OPTS_CAT_WRAP, "shown line")).contains("shown line"));
        String dump = captured(() -> debug.out(Debug.OPTS_CAT_WRAP, new byte[] {0x0a, (byte) 0xff}));
        // Bytes print as uppercase hex separated by spaces, so {0x0a, 0xff} gives "0A FF".
        assertTrue(dump.contains("0A FF"), dump);

        debug.unset(Debug.OPTS_CAT_WRAP);
        assertEquals("", captured(() -> debug.out(Debug.OPTS_CAT_WRAP, new byte[] {1})));

        debug.set(Debug.OPTS_ALL);
        assertTrue(debug.on(Debug.OPTS_CAT_QOP));
        // Unsetting OPTS_ALL clears every category, including the default application category.
        debug.unset(Debug.OPTS_ALL);
        assertFalse(debug.on());
        debug.set(Debug.OPTS_CAT_MIC);
        // Setting OPTS_OFF turns everything off, so MIC, which was on, becomes off too.
        debug.set(Debug.OPTS_OFF);
        assertFalse(debug.on());
    }

    @Test
    void givenOptionsAreKeptAndAllAndOffNeverPrint() {
        BitSet bits = new BitSet();
        bits.set(Debug.OPTS_CAT_MIC);
        Debug debug = new Debug(bits);
        assertTrue(debug.on(Debug.OPTS_CAT_MIC));
        assertFalse(debug.on(Debug.OPTS_CAT_APPLICATION));
        debug.set(Debug.OPTS_ALL);
        // Even after set(OPTS_ALL), the ALL and OFF values are not categories that out will print
        // under.
        assertEquals("", captured(() -> debug.out(Debug.OPTS_ALL, "x")));
        assertEquals("", captured(() -> debug.out(Debug.OPTS_OFF, "x")));
    }
}
