package com.ibm.security.krb5.internal.ccache;

import java.security.PrivilegedAction;

/**
 * The user's home directory, the system property user.home.
 */
class UserHomeAction implements PrivilegedAction<String>
{

    @Override
    public String run()
    {
        return System.getProperty("user.home");
    }
}
