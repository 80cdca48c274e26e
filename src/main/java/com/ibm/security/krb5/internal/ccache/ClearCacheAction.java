package com.ibm.security.krb5.internal.ccache;

import java.security.PrivilegedAction;

/**
 * Lets go of a cache that is destroyed: the factory no longer hands it
 * out. Gives the path of its file.
 */
class ClearCacheAction implements PrivilegedAction<String>
{

    private final CredentialCacheBase ccache;

    ClearCacheAction(CredentialCacheBase ccache)
    {
        this.ccache = ccache;
    }

    @Override
    public String run()
    {
        if (CredentialCacheBase.cache == ccache)
        {
            CredentialCacheBase.cache = null;
        }
        return ccache.cachePath;
    }
}
