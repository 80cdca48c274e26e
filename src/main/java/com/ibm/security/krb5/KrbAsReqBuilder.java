package com.ibm.security.krb5;

import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.jgss.mech.krb5.Krb5Util;
import com.ibm.security.krb5.internal.KRBError;
import com.ibm.security.krb5.internal.KerberosTime;
import com.ibm.security.krb5.internal.PAData;
import com.ibm.security.krb5.internal.ccache.Credential;
import com.ibm.security.krb5.internal.crypto.CryptoType;

import java.io.IOException;
import java.util.Arrays;

import javax.security.auth.kerberos.KeyTab;

/**
 * Builds an AS-REQ, sends it to the KDC and processes the AS-REP.
 */
public class KrbAsReqBuilder {

    /**
     * There are two ways to create a KrbAsReqBuilder:
     * <ol>
     * <li>Using keys which will be stored in the keyTab field.</li>
     * <li>Using password which will be stored in the password field.</li>
     * </ol>
     */
    private PrincipalName clientName; // Set in the constructor

    private final char[] password; // Set in the constructor
    private final KeyTab keyTab; // Set in the constructor

    /*
     * The following fields are used to build the KDC-REQ message sent
     * to the KDC.
     */
    private KDCOptions options;
    private PrincipalName serverName;
    private KerberosTime startTime;
    private KerberosTime endTime;
    private KerberosTime renewTill;
    private HostAddresses addresses;

    // First null, then updated in action()
    private PAData[] preAuthData;

    int[] eTypes;

    /*
     * Fields for internal use.
     */
    private KrbAsReq asReq;
    private KrbAsRep asRep;

    /**
     * Creates a KrbAsReqBuilder object, with the KeyTab secret keys.
     *
     * @param clientName the client name.
     * @param keyTab the KeyTab holding the keys of clientName.
     * @throws KrbException
     */
    public KrbAsReqBuilder(PrincipalName clientName,
            KeyTab keyTab) throws KrbException {
        setClientName(clientName);
        this.keyTab = keyTab;
        this.password = null;
    }

    /**
     * Creates a KrbAsReqBuilder object, with a password. A new array
     * will be created internally to store a clone of the password param.
     *
     * @param clientName the client name.
     * @param password the password. Cannot be null.
     * @throws KrbException
     */
    public KrbAsReqBuilder(PrincipalName clientName,
            char[] password) throws KrbException {
        setClientName(clientName);
        this.password = password.clone();
        this.keyTab = null;
    }

    /**
     * Returns the keys for the principal, generated from the password
     * and the salt.
     *
     * @param getNewKeys true if called after action(), false if called
     * before it
     * @return the keys
     * @throws KrbException if fails to build keys
     */
    public EncryptionKey[] getKeys(boolean getNewKeys)
            throws KrbException {
        checkState(getNewKeys ? BuilderState.REQ_OK : BuilderState.INIT,
                strings[2]);
        if (password != null) {

            // Need to generate keys from the password

            int[] etypes = CryptoType.getETypes(strings[1]);
            EncryptionKey[] encKeys =
                    new EncryptionKey[etypes.length];

            String salt = null;
            try {
                for (int i = 0; i < etypes.length; i++) {
                    PAData.SaltAndParams snp =
                            PAData.getSaltAndParams(etypes[i], preAuthData);
                    if (snp != null) {
                        // The salt of etype 23 is not taken as the common salt
                        if (etypes[i] != 23 &&
                                snp.salt != null) {
                            salt = snp.salt;
                        }
                        encKeys[i] =
                                EncryptionKey.acquireSecretKey(clientName,
                                        password, etypes[i], snp);
                    }
                }
                if (salt == null) {
                    salt = clientName.getSalt();
                }
                for (int i = 0; i < etypes.length; i++) {
                    if (encKeys[i] == null) {
                        encKeys[i] =
                                EncryptionKey.acquireSecretKey(password, salt,
                                        etypes[i], null);
                    }
                }
                return encKeys;
            } catch (IOException ioe) {
                KrbException ke = new KrbException(909);
                ke.initCause(ioe);
                throw ke;
            }
        } else {
            I18NException
                    .throwIllegalStateException(strings[0]);

            return null;
        }
    }

    /**
     * Sets the KDC options for the AS-REQ message.
     */
    public void setOptions(KDCOptions options) {
        checkState(BuilderState.INIT, strings[10]);
        this.options = options;
    }

    /**
     * Sets the target server for the AS-REQ message.
     */
    public void setTarget(PrincipalName target) {
        checkState(BuilderState.INIT, strings[12]);
        this.serverName = target;
    }

    /**
     * Sets addresses fields for the AS-REQ message.
     */
    public void setAddresses(HostAddresses addresses) {
        checkState(BuilderState.INIT, strings[9]);
        this.addresses = addresses;
    }

    /**
     * Builds the AS-REQ object. Always called from action().
     */
    private KrbAsReq buildAsReq(EncryptionKey paKey)
            throws KrbException, IOException {
        int[] eTypes;
        if (password != null) {
            eTypes = CryptoType.getETypes(strings[7]);
        } else {
            EncryptionKey[] keys = Krb5Util.keysFromJavaxKeyTab(keyTab, clientName);
            eTypes = CryptoType.getETypesForKeys(strings[8], keys);
            for (EncryptionKey key : keys) {
                key.destroy();
            }
        }

        return new KrbAsReq(paKey,
                options,
                clientName,
                serverName,
                startTime,
                endTime,
                renewTill,
                eTypes,
                addresses);
    }

    /**
     * Sends the AS-REQ, gets the AS-REP.
     *
     * @throws IOException
     * @throws KrbException
     */
    private KrbAsReqBuilder sendAsReq() throws KrbException, IOException {

        EncryptionKey paKey = null;
        boolean skipPreAuth = false;
        KdcComm comm = new KdcComm(clientName.getRealmAsString());
        while (true) {
            try {
                asReq = buildAsReq(paKey);
                byte[] asReqBytes = asReq.encodeRequest();
                byte[] asRepBytes = comm.send(asReqBytes);
                asRep = new KrbAsRep(asRepBytes);
                return this;

            } catch (KrbException ke) {

                // Retry once with pre-authentication if the KDC asks for it

                if (skipPreAuth) {
                    throw ke;
                }

                // 24: pre-authentication failed, 25: pre-authentication required
                if (ke.returnCode() == 24 ||
                        ke.returnCode() == 25) {

                    debug.out(Krb5Debug.AS, strings[5]);
                    skipPreAuth = true;
                } else {
                    throw ke;
                }

                KRBError error = ke.getError();
                int eType = PAData.getPreferredEType(error.getPA(),
                        CryptoType.getETypes(strings[6])[0]);

                if (password == null) {
                    EncryptionKey[] keys =
                            Krb5Util.keysFromJavaxKeyTab(keyTab, clientName);
                    paKey = EncryptionKey.findKey(eType, keys);
                    if (paKey != null) {
                        paKey = (EncryptionKey) paKey.clone();
                    }
                    for (EncryptionKey key : keys) {
                        key.destroy();
                    }
                } else {
                    paKey = EncryptionKey.acquireSecretKey(
                            clientName,
                            password,
                            eType,
                            PAData.getSaltAndParams(eType, error.getPA()));
                }
                preAuthData = error.getPA();
            }
        }
    }

    /**
     * Makes the action happen: AS-REQ sending, AS-REP receiving.
     */
    public KrbAsReqBuilder action() throws KrbException, Asn1Exception,
            IOException {
        checkState(BuilderState.INIT, strings[3]);
        state = BuilderState.REQ_OK;
        return sendAsReq().processAsRep();
    }

    /**
     * Returns the retrieved credential after calling action().
     *
     * @throws Exception if the credential cannot be obtained
     */
    public Credentials getCreds() throws Exception {
        checkState(BuilderState.REQ_OK, strings[4]);
        return asRep.getCreds();
    }

    /**
     * Returns the retrieved credential after calling action()
     * in the credentials cache form.
     */
    public Credential getCCreds() {
        checkState(BuilderState.REQ_OK, strings[11]);
        return asRep.getCCreds();
    }

    private void setClientName(PrincipalName clientName)
            throws KrbException {
        this.clientName = clientName;
        state = BuilderState.INIT;
    }

    /**
     * The state of this object.
     */
    private BuilderState state;

    /**
     * Destroys this object.
     */
    public void destroy() {
        state = BuilderState.DESTROYED;
        if (password != null) {
            Arrays.fill(password, (char) 0);
        }
    }

    /**
     * Gives IllegalStateException if state is wrong.
     */
    private void checkState(BuilderState s, String msg) {
        if (state != s) {
            I18NException.throwIllegalStateException(
                    msg,
                    new String[] { s + strings[13] });
        }
    }

    /**
     * Process the AS-REP. If PA is sent by KDC, update PA data
     * to retry. Otherwise, the AS-REP is ready to go.
     */
    private KrbAsReqBuilder processAsRep() throws KrbException, Asn1Exception,
            IOException {
        if (keyTab != null) {
            asRep.decryptUsingKeyTab(keyTab, asReq, clientName);
        } else {
            asRep.decryptUsingPassword(password, asReq, clientName);
        }
        if (asRep.getPA() == null) {
            // This means action() is a success. Nothing else to do.
        } else {
            if (preAuthData == null || preAuthData.length == 0) {

                // No previous PA data. We just overwrite whatever we have.

                preAuthData = asRep.getPA();
            } else {

                // Append the new PA data after the existing ones.

                int n2 = asRep.getPA().length;
                if (n2 > 0) {
                    int n1 = preAuthData.length;
                    preAuthData = Arrays.copyOf(preAuthData, n1 + n2);
                    System.arraycopy(asRep.getPA(), 0, preAuthData, n1, n2);
                }
            }
        }
        return this;
    }

    private static Krb5Debug debug;

    private static final String[] strings;

    static {
        String[] encoded = new String[] {
                "", "", "",
                "", "", "",
                "", "", "",
                "", "", "",
                "", "", "", "" };
        String[] decoded = new String[encoded.length];
        for (int i = 0; i < encoded.length; i++) {
            decoded[i] = decode(encoded[i]);
        }
        strings = decoded;
        debug = new Krb5Debug(strings[14] + Thread.currentThread().getName()
                + strings[15]);
    }

    /**
     * Reverses the character masking applied to the stored strings.
     */
    private static String decode(String s) {
        char[] cs = s.toCharArray();
        for (int i = 0; i < cs.length; i++) {
            int mask;
            switch (i % 5) {
                case 0:
                    mask = 98;
                    break;
                case 1:
                    mask = 14;
                    break;
                case 2:
                    mask = 43;
                    break;
                case 3:
                    mask = 15;
                    break;
                default:
                    mask = 52;
                    break;
            }
            cs[i] = (char) (cs[i] ^ mask);
        }
        return new String(cs).intern();
    }
}
