/*
 * Holds what one KDC reply told the client about a ticket: the ticket itself, both principal
 * names, the session key, flags, four times and the client addresses. Every field is set once by
 * the constructor, and each getter returns the same object it was given. KrbAsRep builds one after
 * decrypting the reply, and it passes the auth time as the start time when the reply had none. The
 * renew-till time and the addresses can be null there.
 */
package com.ibm.security.krb5;

import com.ibm.security.krb5.internal.KerberosTime;
import com.ibm.security.krb5.internal.Ticket;
import com.ibm.security.krb5.internal.TicketFlags;

/**
 * A ticket that a KDC issued, with what the client learnt of it: the
 * client and server names, the session key, the flags and the times.
 */
public class Credentials {

    private final PrincipalName client;
    private final PrincipalName server;
    /**
     * This is the same key object the caller passed in. Destroying it elsewhere zeroes the bytes
     * that these credentials hold.
     */
    private final EncryptionKey sessionKey;
    private final TicketFlags flags;
    private final KerberosTime authTime;
    private final KerberosTime startTime;
    private final KerberosTime endTime;
    private final KerberosTime renewTill;
    private final HostAddresses cAddr;
    private final Ticket ticket;

    public Credentials(Ticket ticket, PrincipalName client, PrincipalName server,
            EncryptionKey sessionKey, TicketFlags flags, KerberosTime authTime,
            KerberosTime startTime, KerberosTime endTime, KerberosTime renewTill,
            HostAddresses cAddr) {
        this.ticket = ticket;
        this.client = client;
        this.server = server;
        this.sessionKey = sessionKey;
        this.flags = flags;
        this.authTime = authTime;
        this.startTime = startTime;
        this.endTime = endTime;
        this.renewTill = renewTill;
        this.cAddr = cAddr;
    }

    public PrincipalName getClient() {
        return client;
    }

    public PrincipalName getServer() {
        return server;
    }

    public EncryptionKey getSessionKey() {
        return sessionKey;
    }

    public Ticket getTicket() {
        return ticket;
    }

    public TicketFlags getFlags() {
        return flags;
    }

    public KerberosTime getAuthTime() {
        return authTime;
    }

    public KerberosTime getStartTime() {
        return startTime;
    }

    public KerberosTime getEndTime() {
        return endTime;
    }

    public KerberosTime getRenewTill() {
        return renewTill;
    }

    public HostAddresses getClientAddresses() {
        return cAddr;
    }
}
