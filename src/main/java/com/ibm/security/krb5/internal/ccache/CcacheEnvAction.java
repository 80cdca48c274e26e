package com.ibm.security.krb5.internal.ccache;

import java.security.PrivilegedAction;

/**
 * Reads the environment variable KRB5CCNAME, less MIT's "FILE:" prefix.
 */
class CcacheEnvAction implements PrivilegedAction<String>
{

    @Override
    public String run()
    {
        String name = System.getenv("KRB5CCNAME");
        return name != null && name.startsWith("FILE:") ? name.substring(5) : name;
    }
}
