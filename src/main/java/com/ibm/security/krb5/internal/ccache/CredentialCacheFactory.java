/*
 * Creates file-backed credential caches at the default path or at a given file, records the result
 * in the inherited static cache field that destroy clears, and leaves lookup, adding and writing
 * to subclasses.
 */
package com.ibm.security.krb5.internal.ccache;

import com.ibm.security.krb5.KrbException;
import com.ibm.security.krb5.PrincipalName;

import java.io.File;
import java.io.IOException;

public abstract class CredentialCacheFactory extends CredentialCacheBase
{
	static CredentialCacheBase forPrincipal(PrincipalName princ)
	{
		return cache = FileCredentialCache.openForPrincipal(princ);
	}

	static CredentialCacheBase forFile(PrincipalName p, File f)
	{
		// Null is returned and stored when the path cannot be resolved or the file cannot be
		// written.
		return cache = FileCredentialCache.openAt(p, f.getPath());
	}

	@Override
	public abstract void addCredential(Credential cred);

	@Override
	public abstract PrincipalName getPrincipal();

	public abstract boolean fileExists(String canonicalize);

	@Override
	public abstract void write() throws IOException, KrbException;

	@Override
	public abstract Credential findCredential(PrincipalName sname);

	@Override
	public abstract Credential[] getCredentials();

	@Override
	public void destroy()
	{
		cache = null;
	}

}
