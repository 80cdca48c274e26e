/*
 * Parses a Kerberos credential cache from a byte stream, one field at a time, in the order the
 * cache layout stores them. The caller reads the version first, then the header, then principals
 * and credentials. The version field is shared state: readPrincipal and readEncryptionKey change
 * how many fields they consume based on it. readCredential chains the lower-level readers into one
 * Credential record, and the static table supplies the text for error messages and debug output.
 */
package com.ibm.security.krb5.internal.ccache;

import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.krb5.Asn1Exception;
import com.ibm.security.krb5.EncryptionKey;
import com.ibm.security.krb5.HostAddresses;
import com.ibm.security.krb5.Krb5Debug;
import com.ibm.security.krb5.PrincipalName;
import com.ibm.security.krb5.Realm;
import com.ibm.security.krb5.internal.AuthorizationData;
import com.ibm.security.krb5.internal.AuthorizationDataEntry;
import com.ibm.security.krb5.internal.HostAddress;
import com.ibm.security.krb5.internal.KerberosTime;
import com.ibm.security.krb5.internal.KrbApErrException;
import com.ibm.security.krb5.internal.RealmException;
import com.ibm.security.krb5.internal.Ticket;
import com.ibm.security.krb5.internal.TicketFlags;
import com.ibm.security.krb5.internal.util.KrbDataInputStream;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

/**
 * Field readers build on the integer, short and data helpers inherited from KrbDataInputStream, so
 * every method advances the same underlying stream position.
 */
public class CCacheInputStream extends KrbDataInputStream
    implements CCacheReadable
{
    /**
     * Filled once by the static initializer at class load, so it is ready before any instance
     * exists; indexes are shared by error and debug calls.
     */
    private static final String strings[];

    public CCacheInputStream(InputStream inputstream)
    {
        super(inputstream);
    }

    /** The file format version, 0x0501 to 0x0504, that readVersion() read. */
    int version;

    /**
     * Must run before readPrincipal or readEncryptionKey. Until it does, version stays 0, and both
     * methods take their general path instead of the 0x0501 or 0x0503 one.
     */
    public int readVersion()
        throws IOException
    {
        version = read(2);
        return version;
    }

    /**
     * Each tag costs 4 bytes of tag and tag length plus its body. Only tag 1 has its body read, as
     * two 4-byte offsets. For example, length 12 with tag 1 and tag length 8 consumes 2+2+4+4
     * bytes, so length drops to 0 and the loop ends. The header receives the length left after the
     * loop and the last tag seen, or -1 when the length was 0.
     */
    public CacheHeader readHeader()
        throws IOException
    {
        byte buffer[] = new byte[1024];
        int tag = -1;
        Integer timeOffset = null;
        Integer usecOffset = null;
        int length = read(2);
        if(length < 0)
            I18NException.throwIOException(strings[25]);
        // Rejects any declared header length above 1024 before any tag is read.
        if(length > buffer.length)
            I18NException.throwIOException(strings[24]);
        int tagLength;
        for(; length > 0; length -= 4 + tagLength)
        {
            tag = read(2);
            tagLength = read(2);
            switch(tag)
            {
            case 1: // '\001'
                timeOffset = new Integer(read(4));
                usecOffset = new Integer(read(4));
                break;
            }
        }

        return new CacheHeader(length, tag, timeOffset, usecOffset);
    }

    /**
     * Reads an optional name type, a component count, the realm string, then that many component
     * strings. For a 0x0501 cache, a stored count of 3 yields a realm plus 2 components.
     */
    public PrincipalName readPrincipal()
        throws IOException, RealmException
    {
        // Version 0x0501 caches store no name type and count the realm as a component
        int nameType = version != 1281 ? readIntValue() : 0;
        int count = readIntValue();
        if(version == 1281)
            count--;
        // A negative count, including a stored 0 on a 0x0501 cache after the decrement, fails here
        // instead of building an empty name.
        if(count < 0)
            I18NException.throwIOException(strings[19], new Integer[] {
                new Integer(count)
            });
        String realm = readString();
        if(Krb5Debug.on(Krb5Debug.CCACHE))
            new Krb5Debug(strings[20] + Thread.currentThread().getName() + strings[23]).out(Krb5Debug.CCACHE, strings[18] + realm);
        List<String> componentList = new ArrayList<String>();
        for(int k = 0; k < count; k++)
            componentList.add(readString());

        String components[] = componentList.toArray(new String[componentList.size()]);
        PrincipalName principalName = new PrincipalName(nameType, components, new Realm(realm));
        if(Krb5Debug.on(Krb5Debug.CCACHE))
            new Krb5Debug(strings[21] + Thread.currentThread().getName() + strings[22]).out(Krb5Debug.CCACHE, strings[17] + principalName);
        return principalName;
    }

    /**
     * Returns auth, start, end and renew-till times, in that order, as readCredential expects.
     * Each stored seconds value is scaled to milliseconds. Multiplying by 1000L widens to long
     * first, so 2000000000 seconds becomes 2000000000000 without int overflow.
     */
    long[] readTimes()
        throws IOException
    {
        long times[] = new long[4];
        for(int i = 0; i < times.length; i++)
            times[i] = readIntValue() * 1000L;

        return times;
    }

    /**
     * Consumes a two-byte key type, an extra two-byte field only on 0x0503, then the
     * length-prefixed key bytes.
     */
    EncryptionKey readEncryptionKey()
        throws IOException
    {
        int keyType = readShortValue();
        // Version 0x0503 caches carry a second key type field
        if(version == 1283)
            readShortValue();
        byte keyBytes[] = readData();
        return new EncryptionKey(keyType, keyBytes);
    }

    /**
     * A count of 0 means no addresses and yields null rather than an empty set. A positive count
     * reads that many pairs of a two-byte type and length-prefixed data. A negative count raises
     * an IOException.
     */
    HostAddresses readHostAddresses()
        throws IOException, KrbApErrException
    {
        int i = readIntValue();
        if(i == 0)
            return null;
        if(i > 0)
        {
            List<HostAddress> addressList = new ArrayList<HostAddress>();
            for(int j = 0; j < i; j++)
            {
                int addressType = readShortValue();
                byte addressBytes[] = readData();
                addressList.add(new HostAddress(addressType, addressBytes));
            }

            HostAddress addresses[] = addressList.toArray(new HostAddress[addressList.size()]);
            return new HostAddresses(addresses);
        } else
        {
            I18NException.throwIOException(strings[15], new Integer[] {
                new Integer(i)
            });
            return null;
        }
    }

    /**
     * Same count rules as readHostAddresses: 0 gives null, positive reads type and data pairs,
     * negative raises an IOException.
     */
    AuthorizationData readAuthorizationData()
        throws IOException
    {
        int i = readIntValue();
        if(i == 0)
            return null;
        if(i > 0)
        {
            List<AuthorizationDataEntry> entryList = new ArrayList<AuthorizationDataEntry>();
            for(int j = 0; j < i; j++)
            {
                int entryType = readShortValue();
                byte entryBytes[] = readData();
                entryList.add(new AuthorizationDataEntry(entryType, entryBytes));
            }

            AuthorizationDataEntry entries[] = entryList.toArray(new AuthorizationDataEntry[entryList.size()]);
            return new AuthorizationData(entries);
        } else
        {
            I18NException.throwIOException(strings[16], new Integer[] {
                new Integer(i)
            });
            return null;
        }
    }

    /**
     * Reads a four-byte length, then that many bytes. Length 0 returns null, which readCredential
     * treats as "no ticket". For example, 2500 bytes are read as chunks of 1024, 1024 and 452, and
     * a stream that ends early raises EOFException instead of returning a short array.
     */
    byte[] readBytes()
        throws IOException
    {
        int i = read(4);
        if(i == 0)
            return null;
        if(i < 0)
            I18NException.throwIOException(strings[25]);
        // Read in chunks so that the buffer only grows with data actually present
        ByteArrayOutputStream out = new ByteArrayOutputStream(Math.min(i, 1024));
        byte chunk[] = new byte[Math.min(i, 1024)];
        int remaining = i;
        while(remaining > 0)
        {
            int n = read(chunk, 0, Math.min(remaining, chunk.length));
            if(n < 0)
                throw new EOFException();
            out.write(chunk, 0, n);
            remaining -= n;
        }
        return out.toByteArray();
    }

    /**
     * First requires that a Realm can be built from the string. With an empty delimiter set, the
     * tokenizer yields the whole string as one token, so every character is then checked against
     * '\215'.
     */
    boolean isValidRealm(String s1)
    {
        try
        {
            new Realm(s1);
        }
        catch(Exception ex)
        {
            return false;
        }
        for(StringTokenizer stringtokenizer = new StringTokenizer(s1, ""); stringtokenizer.hasMoreTokens();)
        {
            String s2 = stringtokenizer.nextToken();
            for(int i = 0; i < s2.length(); i++)
                if(s2.charAt(i) >= '\215')
                    return false;

        }

        return true;
    }

    /**
     * Consumes one byte; any nonzero value counts as true.
     */
    boolean readFlag()
        throws IOException
    {
        if(read() == 0)
            return false;
        else
            return true;
    }

    /**
     * Maps bits 30 down to 20 of the stored integer onto indexes 1 to 11; index 0 and bit 31 are
     * never set. For example, 0x50000000 sets flags[1] and flags[3] only.
     */
    boolean[] readTicketFlags()
        throws IOException
    {
        boolean flags[] = new boolean[12];
        int i = readIntValue();
        if((i & 0x40000000) == 0x40000000)
            flags[1] = true;
        if((i & 0x20000000) == 0x20000000)
            flags[2] = true;
        if((i & 0x10000000) == 0x10000000)
            flags[3] = true;
        if((i & 0x8000000) == 0x8000000)
            flags[4] = true;
        if((i & 0x4000000) == 0x4000000)
            flags[5] = true;
        if((i & 0x2000000) == 0x2000000)
            flags[6] = true;
        if((i & 0x1000000) == 0x1000000)
            flags[7] = true;
        if((i & 0x800000) == 0x800000)
            flags[8] = true;
        if((i & 0x400000) == 0x400000)
            flags[9] = true;
        if((i & 0x200000) == 0x200000)
            flags[10] = true;
        if((i & 0x100000) == 0x100000)
            flags[11] = true;
        // The text is assembled only when cache debugging is on, so the string work costs nothing
        // otherwise.
        if(Krb5Debug.on(Krb5Debug.CCACHE))
        {
            Krb5Debug krb5debug = new Krb5Debug(strings[34] + Thread.currentThread().getName() + strings[31]);
            String s1 = strings[32];
            if(flags[1])
                s1 = s1 + strings[26];
            if(flags[2])
                s1 = s1 + strings[28];
            if(flags[3])
                s1 = s1 + strings[27];
            if(flags[4])
                s1 = s1 + strings[38];
            if(flags[5])
                s1 = s1 + strings[29];
            if(flags[6])
                s1 = s1 + strings[33];
            if(flags[7])
                s1 = s1 + strings[35];
            if(flags[8])
                s1 = s1 + strings[36];
            if(flags[9])
                s1 = s1 + strings[37];
            if(flags[10])
                s1 = s1 + strings[39];
            if(flags[11])
                s1 = s1 + strings[30];
            krb5debug.out(Krb5Debug.CCACHE, s1);
        }
        return flags;
    }

    /**
     * The read order must match the stored layout: client, server, key, four times, one-byte flag,
     * ticket flags, addresses, authorization data, ticket, second ticket. Reading any field out of
     * order misaligns every later one.
     */
    Credential readCredential()
        throws IOException, RealmException, KrbApErrException, Asn1Exception
    {
        PrincipalName clientPrincipal = readPrincipal();
        if(Krb5Debug.on(Krb5Debug.CCACHE))
            new Krb5Debug(strings[10] + Thread.currentThread().getName() + strings[12]).out(Krb5Debug.CCACHE, strings[13] + clientPrincipal.toString());
        PrincipalName serverPrincipal = readPrincipal();
        if(Krb5Debug.on(Krb5Debug.CCACHE))
            new Krb5Debug(strings[0] + Thread.currentThread().getName() + strings[8]).out(Krb5Debug.CCACHE, strings[2] + serverPrincipal.toString());
        EncryptionKey encryptionKey = readEncryptionKey();
        if(Krb5Debug.on(Krb5Debug.CCACHE))
            new Krb5Debug(strings[11] + Thread.currentThread().getName() + strings[7]).out(Krb5Debug.CCACHE, strings[6] + encryptionKey.getEType());
        long times[] = readTimes();
        KerberosTime authTime = new KerberosTime(times[0]);
        KerberosTime startTime = new KerberosTime(times[1]);
        KerberosTime endTime = new KerberosTime(times[2]);
        KerberosTime renewTill = new KerberosTime(times[3]);
        if(Krb5Debug.on(Krb5Debug.CCACHE))
        {
            Krb5Debug krb5debug = new Krb5Debug(strings[3] + Thread.currentThread().getName() + strings[1]);
            krb5debug.out(Krb5Debug.CCACHE, strings[14] + authTime.toDate().toString());
            krb5debug.out(Krb5Debug.CCACHE, strings[5] + startTime.toDate().toString());
            krb5debug.out(Krb5Debug.CCACHE, strings[9] + endTime.toDate().toString());
            krb5debug.out(Krb5Debug.CCACHE, strings[4] + renewTill.toDate().toString());
        }
        boolean flag = readFlag();
        boolean flagBits[] = readTicketFlags();
        TicketFlags ticketFlags = new TicketFlags(flagBits);
        HostAddresses hostAddresses = readHostAddresses();
        AuthorizationData authorizationData = readAuthorizationData();
        // Both ticket byte blocks are consumed before parsing, so the stream is positioned after
        // this credential even when parsing fails below.
        byte ticketBytes[] = readBytes();
        byte secondTicketBytes[] = readBytes();
        try
        {
            // A null byte block becomes a null ticket. If either ticket fails to parse, the whole
            // credential is returned as null rather than thrown.
            Ticket ticket = ticketBytes == null ? null : new Ticket(ticketBytes);
            Ticket secondTicket = secondTicketBytes == null ? null : new Ticket(secondTicketBytes);
            return new Credential(clientPrincipal, serverPrincipal, encryptionKey, authTime, startTime, endTime, renewTill, flag, ticketFlags, hostAddresses, authorizationData, ticket, secondTicket);
        }
        catch(Exception e)
        {
            return null;
        }
    }

    /**
     * Each character of an entry is unmasked by its own position modulo 5, so the sixth character
     * reuses the first mask. Results are interned so equal texts share one instance.
     */
    static
    {
        String encoded[] = {
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", ""
        };
        strings = new String[encoded.length];
        // Each string is stored XOR-masked with a repeating five-value key
        for(int i = 0; i < encoded.length; i++)
        {
            char chars[] = encoded[i].toCharArray();
            for(int j = 0; j < chars.length; j++)
            {
                int mask;
                switch(j % 5)
                {
                case 0:
                    mask = 39;
                    break;
                case 1:
                    mask = 114;
                    break;
                case 2:
                    mask = 115;
                    break;
                case 3:
                    mask = 43;
                    break;
                default:
                    mask = 110;
                    break;
                }
                chars[j] = (char)(chars[j] ^ mask);
            }
            strings[i] = new String(chars).intern();
        }
    }
}
