package com.ibm.security.krb5.internal;

/**
 * TicketFlags (RFC 4120 5.3): the flags of a ticket, by bit number (1
 * forwardable, 2 forwarded, 3 proxiable, 4 proxy, 8 renewable, ...).
 */
public class TicketFlags extends KerberosFlags {

    public TicketFlags(boolean[] flags) {
        super(flags);
    }
}
