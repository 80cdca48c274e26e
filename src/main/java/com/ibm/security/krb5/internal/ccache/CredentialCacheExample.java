package com.ibm.security.krb5.internal.ccache;

import com.ibm.security.krb5.KrbAsReqBuilder;
import com.ibm.security.krb5.PrincipalName;

import java.io.File;

/**
 * Example: gets a ticket-granting ticket for a principal and password from
 * the KDC of the krb5.conf that the system property java.security.krb5.conf
 * names, stores it in a new credentials cache file, reads the file back and
 * prints its principal and each credential's service and end time.
 * Arguments: principal (name@REALM), password, and the cache file; without
 * the file, the default path (KRB5CCNAME, else FileCredentialCache.getDefaultPath()).
 */
public class CredentialCacheExample
{

    public static void main(String[] args) throws Exception
    {
        KrbAsReqBuilder builder = new KrbAsReqBuilder(
                new PrincipalName(args[0], PrincipalName.KRB_NT_PRINCIPAL), args[1].toCharArray());
        Credential tgt = builder.action().getCCreds();
        String path = args.length > 2 ? args[2] : null;
        CredentialCacheBase created = path != null
                ? CredentialCacheFactory.forFile(tgt.clientName, new File(path))
                : CredentialCacheFactory.forPrincipal(tgt.clientName);
        created.addCredential(tgt);
        created.write();

        FileCredentialCache cache = FileCredentialCache.open(null, path);
        System.out.println("Principal: " + cache.getPrincipal());
        for (Credential c : cache.getCredentials())
        {
            System.out.println("  " + c.serverName + "  ends " + c.endTime.toDate());
        }
    }
}
