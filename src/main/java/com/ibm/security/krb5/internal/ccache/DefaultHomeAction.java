package com.ibm.security.krb5.internal.ccache;

import java.security.PrivilegedAction;

/**
 * The directory a cache goes in when there is no home directory: the
 * working directory, the system property user.dir.
 */
class DefaultHomeAction implements PrivilegedAction<String>
{

    @Override
    public String run()
    {
        return System.getProperty("user.dir");
    }
}
