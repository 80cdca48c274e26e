package com.ibm.security.krb5.internal;

import com.ibm.security.krb5.KDCOptions;

/**
 * The options a login asks its tickets to have, by KDCOptions' bit numbers
 * (1 forwardable, 3 proxiable, 8 renewable); TicketFlags.match compares them.
 */
public class LoginOptions extends KDCOptions {
}
