/*
 * A list of HostAddress values that can be built from an array, from a DER SEQUENCE, or from the
 * local host's resolved addresses. It DER-encodes the entries, in order, inside one SEQUENCE.
 */
package com.ibm.security.krb5;

import com.ibm.security.krb5.internal.HostAddress;
import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;

import java.io.IOException;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

/**
 * HostAddresses (RFC 4120 5.2.5): a sequence of HostAddress.
 */
public class HostAddresses {

    private final HostAddress[] addresses;

    public HostAddresses(HostAddress[] addresses) {
        // This is a shallow copy: later changes to the caller's array do not reach this list, but
        // the HostAddress objects themselves are shared.
        this.addresses = addresses.clone();
    }

    public HostAddresses(DerValue encoding) throws IOException {
        List<HostAddress> list = new ArrayList<>();
        for (DerValue address : new DerInputStream(encoding.toByteArray()).getSequence(1)) {
            list.add(new HostAddress(address));
        }
        addresses = list.toArray(new HostAddress[0]);
    }

    /** The addresses of this host. */
    public static HostAddresses getLocalAddresses() throws IOException {
        List<HostAddress> list = new ArrayList<>();
        // Resolves this machine's host name, then every address registered for that name. A name
        // that cannot be resolved ends the call with an UnknownHostException, which is an
        // IOException.
        InetAddress local = InetAddress.getLocalHost();
        for (InetAddress inet : InetAddress.getAllByName(local.getHostName())) {
            list.add(new HostAddress(inet));
        }
        return new HostAddresses(list.toArray(new HostAddress[0]));
    }

    public HostAddress[] getAddresses() {
        // Returns a copy, so callers cannot reorder or replace the entries held here.
        return addresses.clone();
    }

    public byte[] asn1Encode() {
        DerOutputStream list = new DerOutputStream();
        // Each element's encoding is appended unchanged; the outer putSequence then adds the
        // single SEQUENCE header around them all.
        for (HostAddress address : addresses) {
            list.writeBytes(address.asn1Encode());
        }
        return new DerOutputStream().putSequence(list).toByteArray();
    }
}
