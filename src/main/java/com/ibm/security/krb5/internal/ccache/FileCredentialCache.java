package com.ibm.security.krb5.internal.ccache;

import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.krb5.Asn1Exception;
import com.ibm.security.krb5.Krb5Debug;
import com.ibm.security.krb5.KrbException;
import com.ibm.security.krb5.PrincipalName;
import com.ibm.security.krb5.internal.LoginOptions;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.AccessController;
import java.util.Vector;

public class FileCredentialCache extends CredentialCacheBase implements CCacheReadable
{

	public FileCredentialCache()
	{
		
	}
	
	/**
	 * Opens a credentials cache. You can open the default cache
	 * or the specific cache if you know the path of the cache.
	 */
	public static FileCredentialCache open(PrincipalName principal, String path)
	{
		try
		{
			FileCredentialCache ccache = new FileCredentialCache();
			String cachePath;
			if(path == null)
			{
				cachePath = getDefaultPath();
				if(Krb5Debug.on(Krb5Debug.CCACHE))
				{
					Krb5Debug debug = new Krb5Debug(strings[13] + Thread.currentThread().getName() + strings[12]);
					debug.out(Krb5Debug.CCACHE, strings[11] + cachePath);
				}
			}
			else
			{
				cachePath = canonicalize(path);
			}
			
			// no cache file at the resolved path
			if(cachePath == null || !new File(cachePath).exists())
			{
				return null;
			}

			// Client Principal
			if(principal != null)
			{
				ccache.principal = principal;
			}
			ccache.load(cachePath);
			return ccache;

		}
		catch(IOException ioe)
		{
			System.out.println(ioe);
		}
		catch(KrbException ioe)
		{
			System.out.println(ioe);
		}

		return null;
	}

	public static FileCredentialCache openDefault()
	{
		return open(null, null);
	}

	/**
	 * Creates a credential cache at the specified location.
	 * 
	 * @param principal
	 *            client principal for the cache
	 * @param path
	 *            the location of the cache
	 * @return the new credential cache or null in case of any error
	 */
	static FileCredentialCache openAt(PrincipalName principal, String path)
	{
		try
		{
			FileCredentialCache cc = new FileCredentialCache();

			// resolve the path
			String cachePath = canonicalize(path);
			if(cachePath == null)
			{
				return null;
			}

			cc.create(principal, cachePath);
			return cc;
		}
		catch(IOException ioe)
		{
			return null;
		}
		catch(KrbException ke)
		{
			return null;
		}
	}

	/**
	 * Creates a credential cache for the specified principal in the default
	 * location.
	 * 
	 * @param principal
	 *            client principal for the cache
	 * @return the new credential cache or null in case of any error
	 */
	static FileCredentialCache openForPrincipal(PrincipalName principal)
	{
		try
		{
			FileCredentialCache cc = new FileCredentialCache();
			// create a cache in the default location
			String cachePath = getDefaultPath();

			cc.create(principal, cachePath);
			return cc;
		}
		catch(IOException ioe)
		{
			return null;
		}
		catch(KrbException ke)
		{
			return null;
		}
	}

	boolean fileExists(String cachePath)
	{
		File ccFile = new File(cachePath);
		if(ccFile.exists())
		{
			return true;
		}
		else
		{
			return false;
		}
	}

	// helper to create a ccache
	/**
	 * Writes out the credential cache and creates the corresponding file.
	 */
	synchronized void create(PrincipalName princ, String cachePath) throws IOException, KrbException
	{
		principal = princ;

		// set the version to the default (3)
		version = KRB5_FCC_FVNO_3;
		CacheWriter out = new CacheWriter(new FileOutputStream(cachePath), version);
		try
		{
			out.writePrincipal(principal);
		}
		finally
		{
			out.close();
		}

		load(cachePath);
	}

	/**
	 * Loads the credential cache from disk into memory.
	 */
	synchronized void load(String cachePath) throws IOException, KrbException
	{
		CCacheInputStream ccacheIs = new CCacheInputStream(new FileInputStream(cachePath));
		this.cachePath = cachePath;
		try
		{
			version = ccacheIs.readVersion();
			if(Krb5Debug.on(Krb5Debug.CCACHE))
			{
				Krb5Debug debugout = new Krb5Debug(strings[23] + Thread.currentThread().getName() + strings[22]);
				debugout.out(Krb5Debug.CCACHE, strings[21] + Integer.toHexString(version));
			}
			if(!(version == KRB5_FCC_FVNO_1 || version == KRB5_FCC_FVNO_2 || version == KRB5_FCC_FVNO_3
					|| version == KRB5_FCC_FVNO_4))
			{
				I18NException.throwIOException(strings[20], new String[] { strings[19] + Integer.toHexString(version) });
			}
	        // read the header if version 4.
			if(version == KRB5_FCC_FVNO_4)
			{
	            header = ccacheIs.readHeader();
	        } else {
	            header = null;
	        }
			PrincipalName p = ccacheIs.readPrincipal();

			if(principal == null)
			{
				principal = p;
			}
			else
			{
				if(!principal.match(p))
				{
					I18NException.throwIOException(strings[18]);
				}
			}

			credentials = new Vector<>();

			Credential cred;
			while(ccacheIs.available() > 0)
			{
				cred = ccacheIs.readCredential();
				if(cred != null)
				{
					credentials.addElement(cred);
				}
			}
		}
		finally
		{
			ccacheIs.close();
		}
	}

	@Override
	public void addCredential(Credential cred)
	{
		if(credentials.isEmpty())
		{
			credentials.addElement(cred);
		}
		else
		{
			boolean duplicate = false;
			Credential savedCred = null;
			for(int i = credentials.size() - 1; i >= 0; i--)
			{
				savedCred = credentials.elementAt(i);
				// if credential is for the same server, check time
				if(sameNames(cred.serverName.getNameStrings(), savedCred.serverName.getNameStrings()))
				{
					if(cred.serverName.getRealmString().equalsIgnoreCase(savedCred.serverName.getRealmString()))
					{
						duplicate = true;
						// most recent one is saved
						if(cred.endTime.getTime() >= savedCred.endTime.getTime())
						{
							if(Krb5Debug.on(Krb5Debug.CCACHE))
							{
								Krb5Debug debugout = new Krb5Debug(strings[0] + Thread.currentThread().getName()
										+ strings[1]);
								debugout.out(Krb5Debug.CCACHE, strings[4]);
							}
							credentials.removeElementAt(i);
							if(!credentials.contains(cred))
							{
								credentials.addElement(cred);
							}
						}
					}
				}
			}
			// no duplicate found
			if(!duplicate)
			{
				if(Krb5Debug.on(Krb5Debug.CCACHE))
				{
					Krb5Debug debugout = new Krb5Debug(strings[2] + Thread.currentThread().getName() + strings[5]);
					debugout.out(Krb5Debug.CCACHE, strings[3]);
				}
				credentials.addElement(cred);
			}
		}
	}

	@Override
	public PrincipalName getPrincipal()
	{
		return principal;
	}

	@Override
	public synchronized void write() throws IOException, Asn1Exception
	{

		CacheWriter out = new CacheWriter(new FileOutputStream(cachePath), version);
		try
		{
			out.writePrincipal(principal);
			Credential creds[] = getCredentials();
			if(creds != null)
			{
				int i = 0;
				try
				{
					while(i < creds.length)
					{
						out.writeCredential(creds[i]);
						i++;
					}
				}
				catch(IOException ioe)
				{
					throw ioe;
				}
			}
		}
		finally
		{
			out.close();
		}
	}

	boolean sameNames(String[] names1, String[] names2)
	{
		if(names1.length != names2.length)
		{
			return false;
		}
		else
		{
			for(int i = 0; i < names1.length; i++)
			{
				if(!names1[i].equalsIgnoreCase(names2[i]))
				{
					return false;
				}
			}
		}
		return true;
	}

	@Override
	public Credential[] getCredentials()
	{
		if(credentials.isEmpty())
		{
			return null;
		}
		Credential cs[] = new Credential[credentials.size()];
		for(int i = 0; i < credentials.size(); i++)
		{
			cs[i] = credentials.elementAt(i);
		}
		return cs;
	}

	/**
	 * Search for the credential of the server peer, and returns the credential
	 * if found. Otherwise returns null.
	 */
	@Override
	public Credential findCredential(LoginOptions ops, PrincipalName sname)
	{
		if(ops == null)
		{
			return findCredential(sname);
		}

		Credential[] creds = getCredentials();
		if(creds == null)
		{
			return null;
		}
		for(int i = 0; i < creds.length; i++)
		{
			// Find the service entry with the same principalname
			// if found, check whether the service options match.
			if(sname.match(creds[i].serverName) && creds[i].flags.match(ops))
			{
				return creds[i];
			}
		}
		return null;
	}

	/**
	 * Search for the credential of the server peer, and returns the credential
	 * if found. Otherwise returns null.
	 */
	@Override
	public Credential findCredential(PrincipalName sname)
	{
		Credential[] creds = getCredentials();
		if(creds == null)
		{
			return null;
		}
		for(int i = 0; i < creds.length; i++)
		{
			if(sname.match(creds[i].serverName)) { return creds[i]; }
		}
		return null;
	}

	/**
	 * Returns the TGT of the cache, if found.
	 */
	@Override
	public Credential getTgt()
	{
		Credential[] creds = getCredentials();
		if(creds == null)
		{
			return null;
		}

		for(int i = creds.length - 1; i >= 0; i--)
		{
			if(creds[i].serverName.toString().startsWith(strings[6]))
			{
				if(creds[i].serverName.getNameStrings()[1].equals(creds[i].serverName.getRealm().toString()))
				{
					return creds[i];
				}
			}
		}
		return null;
	}

	/**
	 * Destroy credential cache.
	 */
	@Override
	public void destroy()
	{
		credentials = null;
		principal = null;

		// Delete the cache file also
		String cache = AccessController.doPrivileged(new ClearCacheAction(this));
		if(cache != null && cache.startsWith(strings[10]))
		{
			File f = new File(cachePath);
			if(f.exists())
			{
				f.delete();
				if(Krb5Debug.on(Krb5Debug.CCACHE))
				{
					Krb5Debug debugout = new Krb5Debug(strings[9] + Thread.currentThread().getName()
							+ strings[8]);
					debugout.out(Krb5Debug.CCACHE, strings[7] + cachePath);
				}
			}
		}
	}

	public static String getDefaultPath()
	{
		String result = null;
		String prefix = strings[17];

		String temp = AccessController.doPrivileged(new CcacheEnvAction());
		if(temp != null)
		{
			result = canonicalize(temp);
		}
		if(result == null)
		{
			// fall back to a file in the home directory
			String username = AccessController.doPrivileged(new UserNameAction());
			String home = AccessController.doPrivileged(new UserHomeAction());
			if(home == null)
			{
				home = AccessController.doPrivileged(new DefaultHomeAction());
			}

			if(username != null)
			{
				result = home + File.separator + prefix + "" + username;
			}
			else
			{
				result = home + File.separator + prefix;
			}
		}

		if(Krb5Debug.on(Krb5Debug.CCACHE))
		{
			Krb5Debug debugout = new Krb5Debug(strings[14] + Thread.currentThread().getName() + strings[15]);
			debugout.out(Krb5Debug.CCACHE, strings[16] + result);
		}

		return result;
	}

	static String canonicalize(String path)
	{
		String canonicalizedPath = null;

		if(path == null)
		{
			return null;
		}
		try
		{
			File f = new File(path);
			canonicalizedPath = f.getCanonicalPath();
			f = new File(canonicalizedPath);

			// check for path existence or parent path existence
			if(!f.exists())
			{
				f = new File(f.getParent());
				if(!f.isDirectory())
				{
					canonicalizedPath = null;
				}
			}
		}
		catch(IOException ioe)
		{
			canonicalizedPath = null;
		}
		return canonicalizedPath;
	}

	public int version;
	public CacheHeader header;
	public PrincipalName principal;
	private Vector<Credential> credentials;

	private final static int KRB5_FCC_FVNO_1 = 0x0501;
	private final static int KRB5_FCC_FVNO_2 = 0x0502;
	private final static int KRB5_FCC_FVNO_3 = 0x0503;
   private final static int KRB5_FCC_FVNO_4 = 0x0504;
	private static final String[] strings;
	static
	{
		String[] encoded = {
				"", "", "", "", "", "", "", "", "", "", "", "",
				"", "", "", "", "", "", "", "", "", "", "", "" };
		strings = new String[encoded.length];
		for(int i = 0; i < encoded.length; i++)
		{
			strings[i] = decode(encoded[i]);
		}
	}

	// reverses the XOR masking of the string table
	private static String decode(String s)
	{
		char[] chars = s.toCharArray();
		for(int i = 0; i < chars.length; i++)
		{
			int key;
			switch(i % 5)
			{
				case 0:
					key = 42;
					break;
				case 1:
					key = 42;
					break;
				case 2:
					key = 115;
					break;
				case 3:
					key = 55;
					break;
				default:
					key = 54;
					break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		return new String(chars).intern();
	}

}
