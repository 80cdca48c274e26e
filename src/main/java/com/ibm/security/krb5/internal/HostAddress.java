/*
 * Represents one host address as a type code and raw octets. It can be built from a Java
 * InetAddress, decoded from or encoded to DER, and compared by value, so addresses can be matched
 * or kept in hash sets. The constants give type 2 for IPv4 and 24 for IPv6.
 */
package com.ibm.security.krb5.internal;

import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;

import java.io.IOException;
import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.util.Arrays;

/**
 * A HostAddress (RFC 4120 5.2.5): an address type and its octets.
 */
public class HostAddress {

    public static final int ADDRTYPE_INET = 2;
    public static final int ADDRTYPE_INET6 = 24;

    public int addrType;
    public byte[] address;

    public HostAddress(int addrType, byte[] address) {
        this.addrType = addrType;
        this.address = address;
    }

    /** From an internet address; null gives an address of type 0 and no octets. */
    public HostAddress(InetAddress inet) {
        if (inet != null) {
            // Any address that is not IPv6 is typed as IPv4, and getAddress supplies the matching
            // raw octets.
            addrType = inet instanceof Inet6Address ? ADDRTYPE_INET6 : ADDRTYPE_INET;
            address = inet.getAddress();
        }
    }

    public HostAddress(DerValue encoding) throws IOException {
        // Re-reads the value's full encoding as a sequence of fields matched by tag. A missing
        // field leaves addrType at 0 or address at null.
        for (DerValue field : new DerInputStream(encoding.toByteArray()).getSequence(2)) {
            if (field.isContextSpecific((byte) 0)) {
                addrType = field.getData().getInteger();
            } else if (field.isContextSpecific((byte) 1)) {
                address = field.getData().getOctetString();
            }
        }
    }

    public byte[] asn1Encode() {
        return new DerOutputStream().putSequence(new DerOutputStream()
                .putExplicit(0, new DerOutputStream().putInteger(addrType))
                .putExplicit(1, new DerOutputStream().putOctetString(address)))
                .toByteArray();
    }

    @Override
    public boolean equals(Object other) {
        // Compares the type and the octet contents, not array identity, so two separately decoded
        // copies of one address are equal.
        return other instanceof HostAddress && addrType == ((HostAddress) other).addrType
                && Arrays.equals(address, ((HostAddress) other).address);
    }

    @Override
    public int hashCode() {
        // Combines the same two parts that equals compares, so equal addresses hash alike.
        return 31 * addrType + Arrays.hashCode(address);
    }
}
