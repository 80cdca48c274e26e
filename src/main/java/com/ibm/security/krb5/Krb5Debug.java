/*
 * Decides whether Kerberos debug output is printed, by category, and prints messages, hex dumps
 * and exceptions to the console. A static initializer reads a property through DebugPropertyAction
 * and parses it with parseConfig into one static BitSet, which every instance shares. Each
 * instance holds its own prefix and HexDumpEncoder, and its printing methods check on(code) before
 * writing to System.out. Because set and unset change the same shared bits, a change made through
 * one instance affects all of them. When a printing method catches a failure, it swaps in an empty
 * BitSet, which turns off every category, and rebuilds the cached description that toString
 * returns.
 */
package com.ibm.security.krb5;

import com.ibm.misc.HexDumpEncoder;

import java.security.AccessController;
import java.util.BitSet;
import java.util.StringTokenizer;

/**
 * This class provides Kerberos debugging functions and prints hex
 * data.
 */

public class Krb5Debug {

    // value for krb5 package
    public static final int ALL = 1;
    /**
     * OFF is not a printable category. The out methods return at once for OFF and ALL, set(OFF)
     * clears every bit, and unset(OFF) does nothing.
     */
    public static final int OFF = 2;
    public static final int CCACHE = 3;
    public static final int AS = 4;
    public static final int CONFIG = 5;
    public static final int EXCEPTION = 6;
    public static final int CRYPTO = 7;
    public static final int KTAB = 8;
    public static final int KDC = 9;
    public static final int RCACHE = 10;
    public static final int TGS = 11;
    public static final int TOOL = 12;
    public static final int UTIL = 13;
    /**
     * isValidCategory uses this as its upper bound. Any code used to index categoryPrefixes must
     * stay within that table's 14 entries, 0 through 13.
     */
    public static final int LAST = 13;
    /**
     * One more than LAST, so bits 0 through 13 fit without the BitSet growing.
     */
    private static final int BITSET_SIZE = 14;


    /**
     * Several paths replace this with a new empty BitSet instead of clearing it, so do not keep a
     * reference to it across calls.
     */
    private static BitSet enabledBits;
    /**
     * When this is null, parseConfig sets only the OFF bit. The static block also sets it to null
     * after a failure.
     */
    private static String  debugProperty;
    /**
     * Only updateDescription rebuilds this. It runs after parsing and after each failure reset,
     * but set and unset do not call it.
     */
    private static String description;
    private HexDumpEncoder hexEncoder = null;
    /**
     * The constructor assigns the given text or an empty string, so after construction this is
     * never null.
     */
    private String prefix = null;

    /**
     * This is declared before the static block. By textual initialization order it is therefore
     * filled before parseConfig and updateDescription read it. Callers use fixed indices, so
     * reordering entries changes the text each caller gets.
     */
    private static final String[] strings = {
        xorCharsToString(xorStringToChars("")),
        xorCharsToString(xorStringToChars("")),
        xorCharsToString(xorStringToChars("")),
        xorCharsToString(xorStringToChars("")),
        xorCharsToString(xorStringToChars("")),
        xorCharsToString(xorStringToChars("")),
        xorCharsToString(xorStringToChars("")),
        xorCharsToString(xorStringToChars("")),
        xorCharsToString(xorStringToChars("")),
        xorCharsToString(xorStringToChars("")),
        xorCharsToString(xorStringToChars("")),
        xorCharsToString(xorStringToChars("")),
        xorCharsToString(xorStringToChars("")),
        xorCharsToString(xorStringToChars("")),
        xorCharsToString(xorStringToChars("")),
        xorCharsToString(xorStringToChars("")),
        xorCharsToString(xorStringToChars("")),
        xorCharsToString(xorStringToChars("")),
        xorCharsToString(xorStringToChars("")),
        xorCharsToString(xorStringToChars("")),
        xorCharsToString(xorStringToChars("")),
        xorCharsToString(xorStringToChars("")),
        xorCharsToString(xorStringToChars("")),
        xorCharsToString(xorStringToChars("")),
        xorCharsToString(xorStringToChars("")),
        xorCharsToString(xorStringToChars("")),
        xorCharsToString(xorStringToChars("")),
        xorCharsToString(xorStringToChars("")),
        xorCharsToString(xorStringToChars("")),
        xorCharsToString(xorStringToChars("")),
        xorCharsToString(xorStringToChars("")),
        xorCharsToString(xorStringToChars("")),
        xorCharsToString(xorStringToChars("")),
        xorCharsToString(xorStringToChars("")),
        xorCharsToString(xorStringToChars("")),
        xorCharsToString(xorStringToChars("")),
        xorCharsToString(xorStringToChars("")),
        xorCharsToString(xorStringToChars("")),
        xorCharsToString(xorStringToChars(""))
    };

    /**
     * Indexed directly by category code. In out and exception, a code outside 0 through 13 that
     * passes the category check throws here, and the catch then resets every bit. For example,
     * out(20, "x") with ALL set ends with all categories off.
     */
    private static final String[] categoryPrefixes = {
        xorCharsToString(xorStringToChars("")),
        xorCharsToString(xorStringToChars("")),
        xorCharsToString(xorStringToChars("")),
        xorCharsToString(xorStringToChars("")),
        xorCharsToString(xorStringToChars("")),
        xorCharsToString(xorStringToChars("")),
        xorCharsToString(xorStringToChars("")),
        xorCharsToString(xorStringToChars("")),
        xorCharsToString(xorStringToChars("")),
        xorCharsToString(xorStringToChars("")),
        xorCharsToString(xorStringToChars("")),
        xorCharsToString(xorStringToChars("")),
        xorCharsToString(xorStringToChars("")),
        xorCharsToString(xorStringToChars(""))
    };

    /**
     * parseConfig prints this just before it ends the process.
     */
    private static String helpMessage = xorCharsToString(xorStringToChars(""));

    static {
        // Created before the property is read, so the catch block below can set KDC.
        enabledBits = new BitSet(BITSET_SIZE);

        try {
            // doPrivileged runs the action with this class's own permissions.
            debugProperty = AccessController.doPrivileged(new DebugPropertyAction());

            // Parsing must come first, because updateDescription is built from the bits that
            // parsing sets.
            parseConfig();
            updateDescription();
        } catch (Exception e) {
            // If reading or parsing fails, KDC is enabled on its own and the property text is
            // discarded.
            System.err.println(xorCharsToString(xorStringToChars("")) + e.toString());
            enabledBits.set(KDC);
            debugProperty = null;
        }
    }

    /*
     * The default constructor
     */
    public Krb5Debug() {
        // Passes null, which the other constructor turns into an empty prefix.
        this(null);
    }


    /*
     * constructor with prefix for the debug messages
     */
    public Krb5Debug(String prefix) {
        super();
        if (prefix != null) {
            this.prefix = prefix;
        } else {
            this.prefix = "";
        }
        // Each instance gets its own encoder.
        hexEncoder = new HexDumpEncoder();
    }

    /*
     * Method to print strings and the current thread's name
     */
    public void out(int code, String message) {
        String s = null;
        String threadName = Thread.currentThread().getName();

        // ALL and OFF are switches, not categories, so nothing is ever printed under them.
        if (code == ALL || code == OFF) {
            return;
        }

        try {
            // True when this code's bit is set or when ALL is set.
            if (on(code)) {
                if (prefix != null) {
                    // The thread name is omitted only when the prefix contains it after index 0.
                    // With prefix "w1 ctx" and thread "w1", indexOf returns 0, so the name is
                    // printed again.
                    s = categoryPrefixes[code] + prefix + " " + ((prefix.indexOf(threadName)>0)?"":threadName) + " " + message;
                } else {
                    s = categoryPrefixes[code] + " " + ((prefix.indexOf(threadName)>0)?"":threadName) + " " + message;
                }
                System.out.println(s);
                System.out.flush();
            }
        } catch (Exception e) {
            // The handler prints the cause, then turns every category off until set is called
            // again, and refreshes the description to match.
            System.out.println(strings[38] + e.toString());

            enabledBits = new BitSet(BITSET_SIZE);
            updateDescription();
        }
    }

    /*
     * Hexdump a byte array
     */
    public void out(int code, byte [] b) {
        String s = null;
        String threadName = Thread.currentThread().getName();

        if (code == ALL || code == OFF) {
            return;
        }

        try {
            if (on(code)) {
                // A null array prints the prefix and a fixed text, with no thread name.
                if (b == null) {
                    if (prefix != null) {
                        s = categoryPrefixes[code] + prefix + strings[2];
                    } else {
                        s = categoryPrefixes[code] + strings[1];
                    }
                } else {
                    // The dump can run over several lines, and it is printed after the header in a
                    // single println.
                    String dump = hexEncoder.encodeBuffer(b);
                    if (prefix != null) {
                        s =  categoryPrefixes[code] + prefix + " " + ((prefix.indexOf(threadName)>0)?"":threadName) + " " + dump;
                    } else {
                        s =  categoryPrefixes[code] + " " + ((prefix.indexOf(threadName)>0)?"":threadName) + " " + dump;
                    }
                }
                System.out.println(s);
                System.out.flush();
            }
        } catch (Throwable e) {
            // This catches Throwable, including errors, and resets the bits without printing
            // anything.
            enabledBits = new BitSet(BITSET_SIZE);
            updateDescription();
        }
    }

    void outBytes(int code, byte [] bytes, String prompt) {
        // Forwards to the byte-array out, so the same category, null and reset rules apply.
        out(code, bytes);
    }

    public static boolean on() {
        // Any category bit or ALL makes this true. The OFF bit is not checked, so a set holding
        // only OFF, as parseConfig leaves it when the property is null, gives false.
        if (enabledBits.get(ALL)   ||
            enabledBits.get(KDC)   ||
            enabledBits.get(CCACHE)   ||
            enabledBits.get(CONFIG)   ||
            enabledBits.get(EXCEPTION)   ||
            enabledBits.get(CRYPTO)   ||
            enabledBits.get(AS)   ||
            enabledBits.get(TGS)   ||
            enabledBits.get(KTAB)   ||
            enabledBits.get(RCACHE)   ||
            enabledBits.get(UTIL)   ||
            enabledBits.get(TOOL))
            return true;
        else
            return false;
    }

    public static boolean on(int code) {
        // A code beyond the BitSet's size reads as false. A negative code makes BitSet.get throw
        // IndexOutOfBoundsException, and the callers' catch blocks then reset every bit.
        return (enabledBits.get(code) ||
                enabledBits.get(ALL)  ||
                false); //always false
    }

    public synchronized void set(int code) {
        // set(OFF) clears all bits. Codes outside 1 through 13 are ignored. set(ALL) makes
        // on(code) true for every code.
        if (code == OFF) {
            enabledBits = new BitSet(BITSET_SIZE);
        } else if (isValidCategory(code)) {
            enabledBits.set(code);
        }
    }

    private boolean isValidCategory(int code) {
        // The range includes OFF and ALL, so both callers handle those two first.
        return (code >= ALL &&
                code <= LAST);
    }

    public void unset(int code) {
        if (code == OFF) {
            return;
        }
        // unset(ALL) clears every bit, not just ALL. Unsetting one category while ALL is still set
        // has no visible effect, because on(code) also checks ALL.
        if (code == ALL) {
            enabledBits = new BitSet(BITSET_SIZE);
        } else if (isValidCategory(code)) {
            enabledBits.clear(code);
        }
    }

    @Override
    public String toString() {
        // Returns the text cached by the last updateDescription call.
        return description;
    }


    private synchronized static void updateDescription() {
        String temp = strings[6];
        // ALL takes priority over the individual bits.
        if (enabledBits.get(ALL)) {
            description = temp + strings[16];
        } else if (!on()) {
            description = temp + strings[15];
        } else {
            // Each enabled category's text is appended in a fixed order, which differs from the
            // order of the numeric codes.
            StringBuffer sb = new StringBuffer(temp);
            if (enabledBits.get(KDC)) {
                sb.append(strings[4]);
            }
            if (enabledBits.get(CONFIG)) {
                sb.append(strings[10]);
            }
            if (enabledBits.get(EXCEPTION)) {
                sb.append(strings[8]);
            }
            if (enabledBits.get(CCACHE)) {
                sb.append(strings[11]);
            }
            if (enabledBits.get(AS)) {
                sb.append(strings[7]);
            }
            if (enabledBits.get(TGS)) {
                sb.append(strings[14]);
            }
            if (enabledBits.get(CRYPTO)) {
                sb.append(strings[13]);
            }
            if (enabledBits.get(KTAB)) {
                sb.append(strings[3]);
            }
            if (enabledBits.get(RCACHE)) {
                sb.append(strings[9]);
            }
            if (enabledBits.get(UTIL)) {
                sb.append(strings[12]);
            }
            if (enabledBits.get(TOOL)) {
                sb.append(strings[5]);
            }
            // The i >= 0 test guards an empty buffer. A trailing space is replaced with ']' to
            // close the list.
            int i = sb.length()-1;
            if (i >= 0 && sb.charAt(i) == ' ') {
                sb.setCharAt(i, ']');
            } else {
                sb.append("");
            }
            description = sb.toString();
        }
    }

    /**
     * Utility method to print an Exception
     *
     * @param code the code of the caller
     * @param e the throwable to be printed
     */
    public void out(int code, Exception e) {
        if (e == null) {
            return;
        }

        try {
            // EXCEPTION prints even when its bit is off. Only toString is printed, without the
            // prefix or thread name.
            if (code == EXCEPTION || on(code)) {
                System.out.println(e.toString());
                System.out.flush();
            }
        } catch (Exception ex) {
            // Same reset path as the other printing methods: report the cause and turn every
            // category off.
            System.out.println(strings[37] + ex.toString());

            enabledBits = new BitSet(BITSET_SIZE);
            updateDescription();
        }
    }

    /**
     * Utility method to print an Exception with its stack trace
     */
    public void exception(int code, Exception e) {
        if (e == null) {
            return;
        }

        try {
            // As in out(int, Exception), EXCEPTION bypasses the bit check. Any other code must
            // pass on(code).
            if (code == EXCEPTION || on(code)) {
                String s = null;
                if (prefix != null) {
                    s = categoryPrefixes[code] + prefix;
                } else {
                    s = categoryPrefixes[code];
                }
                System.out.println(s);
                // printStackTrace writes to System.err while the header goes to System.out, so the
                // two can appear apart in combined output.
                e.printStackTrace();
                System.out.flush();
            }
        } catch (Exception ex) {
            System.out.println(strings[0] + ex.toString());

            enabledBits = new BitSet(BITSET_SIZE);
            updateDescription();
        }
    }

    /**
     * Parses the debug property and enables the named categories
     */

    private static void parseConfig() {
        StringTokenizer st;
        String token;

        // With no property text, only OFF is set and the method returns before the KDC default
        // below.
        if (debugProperty == null) {
            enabledBits.set(OFF);
            return;
        } else {
            // StringTokenizer treats each character of the delimiter string as a separator on its
            // own.
            st = new StringTokenizer(debugProperty, strings[29]);
        }

        // Tokens are compared case-insensitively, and the first matching branch wins. Unmatched
        // tokens are skipped silently.
        while (st.hasMoreTokens()) {
            token = st.nextToken();
            if (token.equalsIgnoreCase(strings[33])) {
                // This clears everything and stops reading tokens. The empty set then falls
                // through to the KDC default below, so a property holding only this token enables
                // KDC.
                enabledBits = new BitSet(BITSET_SIZE);
                break;
            } else if (token.equalsIgnoreCase(strings[21])) {
                // Sets ALL and stops, so any later tokens are never examined.
                enabledBits.set(ALL);
                break;
            } else if (token.equalsIgnoreCase(strings[20])) {
                enabledBits.set(KDC);
            } else if (token.equalsIgnoreCase(strings[30])) {
                enabledBits.set(CCACHE);
            } else if (token.equalsIgnoreCase(strings[24])) {
                enabledBits.set(AS);
            } else if (token.equalsIgnoreCase(strings[22])) {
                enabledBits.set(TGS);
            } else if (token.equalsIgnoreCase(strings[26])) {
                enabledBits.set(CRYPTO);
            } else if (token.equalsIgnoreCase(strings[19])
                           || token.equalsIgnoreCase(strings[27])) {
                enabledBits.set(CONFIG);
            } else if (token.equalsIgnoreCase(strings[17])) {
                enabledBits.set(KTAB);
            } else if (token.equalsIgnoreCase(strings[34])
                           || token.equalsIgnoreCase(strings[18])) {
                enabledBits.set(EXCEPTION);
            } else if (token.equalsIgnoreCase(strings[36])) {
                enabledBits.set(RCACHE);
            } else if (token.equalsIgnoreCase(strings[28])) {
                enabledBits.set(UTIL);
            } else if (token.equalsIgnoreCase(strings[25])
                           || token.equalsIgnoreCase(strings[35])) {
                enabledBits.set(TOOL);
            } else if (token.equalsIgnoreCase(strings[32])
                           || token.equalsIgnoreCase(strings[31])
                           || token.equalsIgnoreCase("")
                           || token.equalsIgnoreCase(strings[23])) {
                // A help token prints the help text and ends the process with status 0 while the
                // class is still loading.
                System.out.println(helpMessage);
                System.out.flush();
                System.exit(0);
            }
        }
        // When no token set a bit, for example a property of unrecognized words, KDC is enabled by
        // default.
        if (enabledBits.isEmpty()) {
            enabledBits.set(KDC);
        }
    }

    // only a one-character string gets its character masked here
    private static final char[] xorStringToChars(String s) {
        char[] chars = s.toCharArray();
        // Strings of any other length come back with their characters unchanged.
        if (chars.length == 1) {
            chars[0] ^= 0x49;
        }
        return chars;
    }

    // masks each character with a five-value repeating key
    private static final String xorCharsToString(char[] chars) {
        int i;
        int j;
        for (i = 0; i < chars.length; i++) {
            // The key is chosen by position modulo 5. For example, index 7 gives 7 % 5 = 2, which
            // selects the third case.
            j = i % 5;
            switch(j) {
                case 0:
                    chars[i] ^= 0x6E;
                    break;
                case 1:
                    chars[i] ^= 0x46;
                    break;
                case 2:
                    chars[i] ^= 0xD;
                    break;
                case 3:
                    chars[i] ^= 0x8;
                    break;
                default:
                    chars[i] ^= 0x49;
                    break;
            }
        }
        // The array passed in is changed in place. intern returns the canonical instance, so equal
        // results share one String object.
        return new String(chars).intern();
    }
}
