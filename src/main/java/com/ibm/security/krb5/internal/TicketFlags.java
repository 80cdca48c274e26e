package com.ibm.security.krb5.internal;

/**
 * TicketFlags (RFC 4120 5.3): the flags of a ticket, by bit number (1
 * forwardable, 2 forwarded, 3 proxiable, 4 proxy, 8 renewable, ...).
 */
public class TicketFlags extends KerberosFlags {

    public TicketFlags(boolean[] flags) {
        super(flags);
    }

    /** True when the ticket is forwardable, proxiable and renewable just as the options ask. */
    public boolean match(LoginOptions options) {
        for (int bit : new int[] {1, 3, 8}) {
            if (get(bit) != options.get(bit)) {
                return false;
            }
        }
        return true;
    }
}
