package com.ibm.security.krb5;

/**
 * The states of a KrbAsReqBuilder: made, request done, destroyed.
 */
enum BuilderState {
    INIT, REQ_OK, DESTROYED
}
