package com.ibm.security.krb5.internal.ccache;

import com.ibm.security.krb5.KrbException;
import com.ibm.security.krb5.PrincipalName;
import com.ibm.security.krb5.internal.LoginOptions;

import java.io.IOException;

/**
 * A credentials cache: a client principal and its credentials.
 */
public abstract class CredentialCacheBase
{

	/** The cache that CredentialCacheFactory made last. */
	static CredentialCacheBase cache;

	/** The path of this cache's file. */
	String cachePath;

	public abstract void addCredential(Credential cred);

	public abstract PrincipalName getPrincipal();

	public abstract void write() throws IOException, KrbException;

	public abstract Credential findCredential(PrincipalName sname);

	public abstract Credential findCredential(LoginOptions ops, PrincipalName sname);

	public abstract Credential[] getCredentials();

	public abstract Credential getTgt();

	public abstract void destroy();
}
