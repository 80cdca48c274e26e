/*
 * Holds one cache entry as public final fields, which the constructor stores as given, without
 * checks or copies. CacheWriter.writeCredential writes them in the order they are declared. It
 * accepts null for the four times, the addresses, the authorization data and either ticket, and
 * writes a zero or an empty value in their place. The client name, server name, key and flags must
 * be non-null for the entry to be written.
 */
package com.ibm.security.krb5.internal.ccache;

import com.ibm.security.krb5.EncryptionKey;
import com.ibm.security.krb5.HostAddresses;
import com.ibm.security.krb5.PrincipalName;
import com.ibm.security.krb5.internal.AuthorizationData;
import com.ibm.security.krb5.internal.KerberosTime;
import com.ibm.security.krb5.internal.Ticket;
import com.ibm.security.krb5.internal.TicketFlags;

/**
 * One credential of a credentials cache: a ticket and what the client
 * knows of it.
 */
public class Credential
{

    public final PrincipalName clientName;
    public final PrincipalName serverName;
    public final EncryptionKey key;
    public final KerberosTime authTime;
    public final KerberosTime startTime;
    public final KerberosTime endTime;
    public final KerberosTime renewTill;
    /**
     * When true, the writer stores this as byte 1; when false, as byte 0.
     */
    public final boolean isEncInSKey;
    /**
     * The writer packs these flags into one 32-bit int, with bit 0 as the top bit.
     */
    public final TicketFlags flags;
    public final HostAddresses caddr;
    public final AuthorizationData authorizationData;
    public final Ticket ticket;
    /**
     * Often null; the writer then stores empty data.
     */
    public final Ticket secondTicket;

    public Credential(PrincipalName clientName, PrincipalName serverName,
            EncryptionKey key, KerberosTime authTime, KerberosTime startTime,
            KerberosTime endTime, KerberosTime renewTill, boolean isEncInSKey,
            TicketFlags flags, HostAddresses caddr,
            AuthorizationData authorizationData, Ticket ticket,
            Ticket secondTicket)
    {
        this.clientName = clientName;
        this.serverName = serverName;
        this.key = key;
        this.authTime = authTime;
        this.startTime = startTime;
        this.endTime = endTime;
        this.renewTill = renewTill;
        this.isEncInSKey = isEncInSKey;
        this.flags = flags;
        this.caddr = caddr;
        this.authorizationData = authorizationData;
        this.ticket = ticket;
        this.secondTicket = secondTicket;
    }
}
