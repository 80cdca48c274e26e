/*
 * Keeps a set of enabled debug categories in a BitSet and prints text messages, or hex dumps of
 * byte arrays, to standard output for the categories that are on. The static initializer decodes
 * the string tables and reads the debug property once for the whole class. Each constructor then
 * turns that property into category bits unless a BitSet is supplied. The wildcard bit enables
 * every category in on(int). Any exception while parsing or printing replaces the options with an
 * empty set, which turns all later output off.
 */
package com.ibm.security.jgss;

import com.ibm.misc.HexDumpEncoder;
import com.ibm.security.jgss.i18n.PropertyResource;

import java.security.AccessController;
import java.util.BitSet;
import java.util.StringTokenizer;

public class Debug
{

    /**
     * Derives options from the shared debug property; if parsing throws, starts with an empty set,
     * so nothing is printed.
     */
    public Debug()
    {
        try
        {
            parseOptions();
        }
        catch(Exception exception)
        {
            System.out.println(stringTable[4] + exception.toString());
            options = new BitSet(bitCount);
        }
        return;
    }

    /**
     * A non-null BitSet is stored, not copied, so set and unset of single categories also change
     * the caller's object.
     */
    public Debug(BitSet bitset)
    {
        try
        {
            if(bitset != null)
                options = bitset;
            else
                parseOptions();
        }
        catch(Exception exception)
        {
            System.out.println(stringTable[0] + exception.toString());
            new BitSet(bitCount);
        }
        return;
    }

    /**
     * The OPTS_ALL and OPTS_OFF values are control bits with no printable category of their own,
     * so they are rejected as categories.
     */
    public void out(int category, String message)
    {
        String threadName = Thread.currentThread().getName();
        if(category == OPTS_ALL || category == OPTS_OFF)
            return;
        try
        {
            if(!on(category))
                return;
            // The thread name is left out when the message already contains it; for example,
            // thread "main" with message "main started" prints the name once. A null message
            // throws here, and the catch below clears all options.
            System.out.println(categoryNames[category] + " " + (message.indexOf(threadName) < 0 ? threadName : "") + " " + message);
            System.out.flush();
        }
        catch(Exception exception)
        {
            // A category of 12 or more with the wildcard set fails on the name lookup; a negative
            // category fails in BitSet.get. Both end here and switch output off.
            System.out.println(stringTable[1] + exception.toString());
            options = new BitSet(bitCount);
        }
    }

    /**
     * Unlike the String form, this form always prints the thread name. A null array prints only
     * the category name and a fixed table entry.
     */
    public void out(int category, byte data[])
    {
        String threadName = Thread.currentThread().getName();
        if(category == OPTS_ALL || category == OPTS_OFF)
            return;
        try
        {
            if(!on(category))
                return;
            if(data != null)
            {
                String dump = hexEncoder.encodeBuffer(data);
                System.out.println(categoryNames[category] + " " + threadName + " " + dump);
                System.out.flush();
            } else
            {
                System.out.println(categoryNames[category] + stringTable[2]);
                System.out.flush();
            }
        }
        catch(Throwable throwable)
        {
            options = new BitSet(bitCount);
        }
    }

    /**
     * Delegates to the byte-array form of out.
     */
    void logBytes(int category, byte data[], String prompt)
    {
        out(category, data);
    }

    public boolean on()
    {
        boolean flag;
        // Tests the wildcard and bits 3 to 11; bits 0 and 2 do not count as enabled.
        if(!options.get(OPTS_ALL) && !options.get(OPTS_CAT_APPLICATION) && !options.get(OPTS_CAT_CONTEXT) && !options.get(OPTS_CAT_CREDENTIAL) && !options.get(OPTS_CAT_MARSHAL) && !options.get(OPTS_CAT_MIC) && !options.get(OPTS_CAT_PROVIDER) && !options.get(OPTS_CAT_WRAP) && !options.get(OPTS_CAT_UNMARSHAL) && !options.get(OPTS_CAT_QOP))
        {
            flag = false;
        } else
        {
            flag = true;
        }
        return flag;
    }

    public boolean on(int category)
    {
        // The wildcard makes every category report true; with only bit 1 set, on(OPTS_CAT_MIC)
        // returns true.
        return options.get(category) || options.get(OPTS_ALL);
    }

    public void set(int category)
    {
        // Setting OPTS_OFF replaces the whole set with an empty one rather than storing bit 2.
        if(category == OPTS_OFF)
            options = new BitSet(bitCount);
        else
            options.set(category);
    }

    public void unset(int category)
    {
        if(category == OPTS_OFF)
            return;
        // Unsetting the wildcard clears every category, not just bit 1; unsetting OPTS_OFF does
        // nothing.
        if(category == OPTS_ALL)
            options = new BitSet(bitCount);
        else
            options.clear(category);
    }

    @Override
    public String toString()
    {
        String s;
        s = getClass().getName();
        s = s + "";
        // The wildcard is checked before on(), so it wins over any individual bits; both of these
        // texts come through PropertyResource rather than straight from the table.
        if(options.get(OPTS_ALL))
        {
            s = s + PropertyResource.getGeneralInstance().getString(stringTable[10]);
            s = s + "";
            return s;
        }
        if(!on())
        {
            s = s + PropertyResource.getGeneralInstance().getString(stringTable[7]);
            s = s + "";
            return s;
        }
        // Appends one table entry per enabled category in this fixed order, whatever order the
        // bits were set in.
        if(options.get(OPTS_CAT_APPLICATION))
            s = s + stringTable[13];
        if(options.get(OPTS_CAT_CONTEXT))
            s = s + stringTable[11];
        if(options.get(OPTS_CAT_CREDENTIAL))
            s = s + stringTable[9];
        if(options.get(OPTS_CAT_MARSHAL))
            s = s + stringTable[12];
        if(options.get(OPTS_CAT_MIC))
            s = s + stringTable[14];
        if(options.get(OPTS_CAT_PROVIDER))
            s = s + stringTable[6];
        if(options.get(OPTS_CAT_WRAP))
            s = s + stringTable[8];
        if(options.get(OPTS_CAT_UNMARSHAL))
            s = s + stringTable[5];
        if(options.get(OPTS_CAT_QOP))
            s = s + stringTable[15];
        s = s + "";
       
        return s;
    }

    private void parseOptions()
    {
        StringTokenizer stringtokenizer;
        // With no property, only the application category is enabled.
        if(debugProperty == null)
        {
            options.set(OPTS_CAT_APPLICATION);
            return;
        }
        // Tokens are split on the delimiter characters held in a table entry and matched
        // case-insensitively; unrecognised tokens are skipped.
        stringtokenizer = new StringTokenizer(debugProperty, stringTable[24]);
        while(stringtokenizer.hasMoreTokens())
        {
            String s = stringtokenizer.nextToken();
            if(s.equalsIgnoreCase(stringTable[37]))
            {
                // The return skips the fallback below, so this token leaves every category off
                // even if earlier tokens had set some.
                options = new BitSet(bitCount);
                return;
            }
            if(s.equalsIgnoreCase(stringTable[26]))
            {
                // Stops at the wildcard; any later tokens are not read.
                options.set(OPTS_ALL);
                return;
            }
            if(s.equalsIgnoreCase(stringTable[27]) || s.equalsIgnoreCase(stringTable[22]))
            {
                options.set(OPTS_CAT_APPLICATION);
            } else
            if(s.equalsIgnoreCase(stringTable[23]) || s.equalsIgnoreCase(stringTable[31]))
            {
                options.set(OPTS_CAT_CONTEXT);
            } else
            if(s.equalsIgnoreCase(stringTable[33]))
            {
                options.set(OPTS_CAT_WRAP);
            } else
            if(s.equalsIgnoreCase(stringTable[20]))
            {
                options.set(OPTS_CAT_MIC);
            } else
            if(s.equalsIgnoreCase(stringTable[29]) || s.equalsIgnoreCase(stringTable[34]))
            {
                options.set(OPTS_CAT_MARSHAL);
            } else
            if(s.equalsIgnoreCase(stringTable[38]) || s.equalsIgnoreCase(stringTable[30]))
            {
                options.set(OPTS_CAT_UNMARSHAL);
            } else
            if(s.equalsIgnoreCase(stringTable[16]) || s.equalsIgnoreCase(stringTable[35]) || s.equalsIgnoreCase(stringTable[17]) || s.equalsIgnoreCase(stringTable[18]))
            {
                options.set(OPTS_CAT_PROVIDER);
            } else
            if(s.equalsIgnoreCase(stringTable[21]) || s.equalsIgnoreCase(stringTable[32]) || s.equalsIgnoreCase(stringTable[25]) || s.equalsIgnoreCase(stringTable[36]))
            {
                options.set(OPTS_CAT_CREDENTIAL);
            } else
            if(s.equalsIgnoreCase(stringTable[28]))
            {
                options.set(OPTS_CAT_QOP);
            } else
            if(s.equalsIgnoreCase(stringTable[19]))
            {
                // This token prints the stored error text and ends the whole JVM with status 1.
                System.out.println(errorText);
                System.out.flush();
                System.exit(1);
            }
        }
        // Fall back to the application category when no category was selected
        if(options.isEmpty())
            options.set(OPTS_CAT_APPLICATION);
    }

    private static String packageVersion(String s)
    {
        // Starts from a default table entry; if the class cannot be loaded or its package reports
        // no implementation version, the exception is swallowed and that default is returned.
        String s1 = stringTable[3];
        try
        {
            Package package1 = Class.forName(s).getPackage();
            String s2 = package1.getImplementationVersion();
            int i = s2.indexOf("");
            s1 = s2.substring(i + 1);
        }
        catch(Exception exception) { }
        return s1;
    }

    // First decoding step for stored strings: single characters are XORed with 'X'
    private static char[] xorChars(String s)
    {
        char ac[] = s.toCharArray();
        if(ac.length == 1)
            ac[0] = (char)(88 ^ ac[0]);
        return ac;
    }

    // Second decoding step: XOR each character with a five-value rotating key
    private static String decodeChars(char ac[])
    {
        // Works on the array in place; positions five apart use the same key, so index 7 is
        // treated like index 2.
        int j = ac.length;
        for(int k = 0; k < j; k++)
            ac[k] = (char)(ac[k] ^ (k % 5 != 0 ? k % 5 != 1 ? k % 5 != 2 ? k % 5 != 3 ? 88 : 27 : 121 : 25 : 4));

        // Interning makes equal decoded strings share one instance.
        return (new String(ac)).intern();
    }

    /**
     * Sizing hint for indices 0 to 11; BitSet still grows if a larger category is set.
     */
    private final int bitCount = 12;
    /**
     * Per-instance state read by on and out, and replaced wholesale on reset or error.
     */
    private BitSet options = new BitSet(bitCount);
    private HexDumpEncoder hexEncoder = new HexDumpEncoder();
    /**
     * Read once when the class loads and shared by every instance; null means it was unset or
     * could not be read.
     */
    private static String debugProperty;
    /**
     * Printed by parseOptions just before the JVM exits.
     */
    private static String errorText;
    /**
     * Wildcard bit consulted by on(int), on() and toString.
     */
    public static final int OPTS_ALL = 1;
    /**
     * Command value only; set and unset treat it as reset or ignore it rather than storing it.
     */
    public static final int OPTS_OFF = 2;
    public static final int OPTS_CAT_APPLICATION = 3;
    public static final int OPTS_CAT_CONTEXT = 4;
    public static final int OPTS_CAT_CREDENTIAL = 5;
    public static final int OPTS_CAT_MARSHAL = 6;
    public static final int OPTS_CAT_MIC = 7;
    public static final int OPTS_CAT_PROVIDER = 8;
    public static final int OPTS_CAT_WRAP = 9;
    public static final int OPTS_CAT_UNMARSHAL = 10;
    public static final int OPTS_CAT_QOP = 11;
    /**
     * Indexed directly by category constant, so its 12 entries cover values 0 to 11.
     */
    private static final String categoryNames[];
    private static final String stringTable[];

    static 
    {
        // Decode the stored strings, then read the debug option property
        stringTable = new String[] {
            decodeChars(xorChars("")),
            decodeChars(xorChars("")),
            decodeChars(xorChars("")),
            decodeChars(xorChars("")),
            decodeChars(xorChars("")),
            decodeChars(xorChars("")),
            decodeChars(xorChars("")),
            decodeChars(xorChars("")),
            decodeChars(xorChars("")),
            decodeChars(xorChars("")),
            decodeChars(xorChars("")),
            decodeChars(xorChars("")),
            decodeChars(xorChars("")),
            decodeChars(xorChars("")),
            decodeChars(xorChars("")),
            decodeChars(xorChars("")),
            decodeChars(xorChars("")),
            decodeChars(xorChars("")),
            decodeChars(xorChars("")),
            decodeChars(xorChars("")),
            decodeChars(xorChars("")),
            decodeChars(xorChars("")),
            decodeChars(xorChars("")),
            decodeChars(xorChars("")),
            decodeChars(xorChars("")),
            decodeChars(xorChars("")),
            decodeChars(xorChars("")),
            decodeChars(xorChars("")),
            decodeChars(xorChars("")),
            decodeChars(xorChars("")),
            decodeChars(xorChars("")),
            decodeChars(xorChars("")),
            decodeChars(xorChars("")),
            decodeChars(xorChars("")),
            decodeChars(xorChars("")),
            decodeChars(xorChars("")),
            decodeChars(xorChars("")),
            decodeChars(xorChars("")),
            decodeChars(xorChars(""))
        };
        // Category names in constant order, used as the prefix of every printed line.
        categoryNames = new String[] {
            decodeChars(xorChars("")),
            decodeChars(xorChars("")),
            decodeChars(xorChars("")),
            decodeChars(xorChars("")),
            decodeChars(xorChars("")),
            decodeChars(xorChars("")),
            decodeChars(xorChars("")),
            decodeChars(xorChars("")),
            decodeChars(xorChars("")),
            decodeChars(xorChars("")),
            decodeChars(xorChars("")),
            decodeChars(xorChars(""))
        };
        try
        {
            // doPrivileged runs the read with this class's own permissions rather than those of
            // the code calling into it.
            debugProperty = AccessController.doPrivileged(new DebugPropertyAction());
        }
        catch(Exception exception)
        {
            // On failure the property counts as unset, so parseOptions falls back to the
            // application category.
            System.err.println(decodeChars(xorChars("")) + exception.toString());
            debugProperty = null;
        }
        errorText = decodeChars(xorChars(""));
        // A property equal to one decoded value also prints the implementation version of a named
        // class at load time.
        if(decodeChars(xorChars("")).equalsIgnoreCase(debugProperty))
            System.out.println(decodeChars(xorChars("")) + packageVersion(decodeChars(xorChars(""))));
    }

}
