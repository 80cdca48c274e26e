/*
 * Tests Krb5Debug's category switches and output, collecting what is printed with
 * DebugTest.captured. Categories are read through static on(...) calls, so set and unset on one
 * instance change state that every Krb5Debug shares. The second test loads a fresh copy of the
 * class in its own class loader, so that the debug property is read again when that copy
 * initialises.
 */
package com.ibm.security.krb5;

import static com.ibm.security.jgss.DebugTest.captured;
import static org.junit.jupiter.api.Assertions.*;

import java.net.URL;
import java.net.URLClassLoader;

import org.junit.jupiter.api.Test;

class Krb5DebugTest {

    @Test
    void categoriesSwitchAndPrint() {
        Krb5Debug debug = new Krb5Debug("[test]");
        // Clearing ALL first makes the test independent of anything earlier tests or properties
        // switched on.
        debug.unset(Krb5Debug.ALL);
        assertFalse(Krb5Debug.on(Krb5Debug.CCACHE));
        assertEquals("", captured(() -> debug.out(Krb5Debug.CCACHE, "quiet")));

        debug.set(Krb5Debug.CCACHE);
        assertTrue(captured(() -> debug.out(Krb5Debug.CCACHE, "loud")).contains("[test]"));
        // Byte arrays print as hex, so 0x41 appears as 41.
        assertTrue(captured(() -> debug.out(Krb5Debug.CCACHE, new byte[] {0x41})).contains("41"));
        // OFF turns every category off, as on() with no argument then reports.
        debug.set(Krb5Debug.OFF);
        assertFalse(Krb5Debug.on());
        // 99 is not a category, so setting it switches nothing on.
        debug.set(99);
        assertFalse(Krb5Debug.on(99));

        // an exception prints under EXCEPTION even when that category is off
        Exception e = new IllegalStateException("boom");
        assertTrue(captured(() -> debug.out(Krb5Debug.EXCEPTION, e)).contains("boom"));
        // Under AS, which is off, the same exception prints nothing.
        assertEquals("", captured(() -> debug.out(Krb5Debug.AS, e)));
        // exception() prefixes its output with the tag given to the constructor.
        assertTrue(captured(() -> debug.exception(Krb5Debug.EXCEPTION, e)).contains("[test]"));
    }

    @Test
    void debugPropertyTurnsTheFallbackCategoryOn() throws Exception {
        URL classes = Krb5Debug.class.getProtectionDomain().getCodeSource().getLocation();
        System.setProperty("com.ibm.security.krb5.debug", "on");
        // With the platform loader as parent, this loader defines Krb5Debug again from the code
        // location, so its static setup runs with the property set; the class already loaded is
        // not affected.
        try (URLClassLoader loader = new URLClassLoader(new URL[] {classes},
                ClassLoader.getPlatformClassLoader())) {
            Class<?> fresh = loader.loadClass(Krb5Debug.class.getName());
            // With the property on, KDC is switched on while AS stays off.
            assertEquals(true, fresh.getMethod("on", int.class).invoke(null, Krb5Debug.KDC));
            assertEquals(false, fresh.getMethod("on", int.class).invoke(null, Krb5Debug.AS));
        } finally {
            System.clearProperty("com.ibm.security.krb5.debug");
        }
    }
}
