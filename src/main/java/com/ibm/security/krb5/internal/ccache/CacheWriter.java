/*
 * Writes a credentials cache as big-endian binary through a buffered DataOutputStream. The
 * constructor writes the version at once, and for 0x0504 also an empty header. A caller then
 * writes the principal and each credential in that order, and must flush or close the stream
 * before the buffered bytes reach the underlying stream. The version field decides how every later
 * principal and key is laid out.
 */
package com.ibm.security.krb5.internal.ccache;

import com.ibm.security.krb5.PrincipalName;
import com.ibm.security.krb5.internal.AuthorizationDataEntry;
import com.ibm.security.krb5.internal.HostAddress;
import com.ibm.security.krb5.internal.KerberosTime;
import com.ibm.security.krb5.internal.Ticket;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Writes a credentials cache file in the form CCacheInputStream reads:
 * the version, for 0x0504 an empty header, the principal, the credentials;
 * integers big-endian.
 */
class CacheWriter extends DataOutputStream
{

	/**
	 * Set once by the constructor; writePrincipal and writeCredential read it to pick the layout
	 * for 0x0501 and 0x0503.
	 */
	private final int version;

	CacheWriter(OutputStream out, int version) throws IOException
	{
		super(new BufferedOutputStream(out));
		this.version = version;
		writeShort(version);
		if (version == 0x0504)
		{
			// Writes a header length of 0, so no tags follow and a reader finds no time offset.
			writeShort(0);
		}
	}

	void writePrincipal(PrincipalName name) throws IOException
	{
		String[] names = name.getNameStrings();
		// Version 0x0501 stores no name type and counts the realm as a component
		if (version != 0x0501)
		{
			writeInt(name.getNameType());
		}
		// For example, components {"krbtgt", "R"} give a count of 3 under 0x0501 and 2 under other
		// versions.
		writeInt(version == 0x0501 ? names.length + 1 : names.length);
		// The realm comes before the components, and each is written as a length followed by its
		// UTF-8 bytes.
		writeData(name.getRealmString().getBytes(StandardCharsets.UTF_8));
		for (String s : names)
		{
			writeData(s.getBytes(StandardCharsets.UTF_8));
		}
	}

	void writeCredential(Credential c) throws IOException
	{
		writePrincipal(c.clientName);
		writePrincipal(c.serverName);
		writeShort(c.key.getEType());
		if (version == 0x0503)
		{
			// Version 0x0503 writes the etype a second time; the other versions write it only
			// once.
			writeShort(c.key.getEType());
		}
		writeData(c.key.getBytes());
		for (KerberosTime t : new KerberosTime[] {c.authTime, c.startTime, c.endTime, c.renewTill})
		{
			// Each time is written as getTime() / 1000, cast to a 32-bit int; a null time is
			// written as 0.
			writeInt(t == null ? 0 : (int) (t.getTime() / 1000));
		}
		writeByte(c.isEncInSKey ? 1 : 0);
		boolean[] bits = c.flags.toBooleanArray();
		int flags = 0;
		for (int i = 0; i < 32; i++)
		{
			// Flag bit i becomes mask 0x80000000 >>> i, so bit 0 is the top bit; forwardable (bit
			// 1) gives 0x40000000. The array needs at least 32 entries.
			flags |= bits[i] ? 0x80000000 >>> i : 0;
		}
		writeInt(flags);
		// A null address list is written as a count of 0.
		HostAddress[] addresses = c.caddr == null ? new HostAddress[0] : c.caddr.getAddresses();
		writeInt(addresses.length);
		for (HostAddress a : addresses)
		{
			writeShort(a.addrType);
			writeData(a.address);
		}
		AuthorizationDataEntry[] entries = c.authorizationData == null
				? new AuthorizationDataEntry[0] : c.authorizationData.entries;
		writeInt(entries.length);
		for (AuthorizationDataEntry e : entries)
		{
			writeShort(e.adType);
			writeData(e.adData);
		}
		for (Ticket t : new Ticket[] {c.ticket, c.secondTicket})
		{
			// A missing ticket, usually the second one, is written as data of length 0.
			writeData(t == null ? new byte[0] : t.asn1Encode());
		}
	}

	/**
	 * Writes a 32-bit length, then the bytes, which is the form KrbDataInputStream.readData reads
	 * back.
	 */
	private void writeData(byte[] data) throws IOException
	{
		writeInt(data.length);
		write(data);
	}
}
