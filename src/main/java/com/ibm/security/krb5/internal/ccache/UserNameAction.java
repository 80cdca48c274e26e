package com.ibm.security.krb5.internal.ccache;

import java.security.PrivilegedAction;

/**
 * The user's name, the system property user.name.
 */
class UserNameAction implements PrivilegedAction<String>
{

    @Override
    public String run()
    {
        return System.getProperty("user.name");
    }
}
