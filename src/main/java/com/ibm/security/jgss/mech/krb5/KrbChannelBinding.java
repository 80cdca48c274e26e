/*
 * Wraps a GSS-API channel binding for the Kerberos mechanism and keeps its own copies of the two
 * addresses, as HostAddress values, and of the application data. serialize flattens them into a
 * byte string and caches it in bindingBytes. computeDigest hashes that string into a 16-byte
 * digest cached in digest, and verifyDigest or the static checkBinding compare a received digest
 * against it. serialize must run before computeDigest, while verifyDigest runs both lazily, and
 * neither cache is cleared if the fields change later.
 */
package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.jgss.Debug;
import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.krb5.internal.HostAddress;

import java.io.ByteArrayOutputStream;
import java.security.MessageDigest;
import java.util.Arrays;

import org.ietf.jgss.ChannelBinding;
import org.ietf.jgss.GSSException;

class KrbChannelBinding extends ChannelBinding {
    /**
     * Result of the last serialize call; it is null until serialize runs, and computeDigest
     * refuses to work while it is null.
     */
    private byte[] bindingBytes = null;
    /**
     * Cached result of computeDigest; verifyDigest computes it only while it is still null.
     */
    private byte[] digest = null;
    HostAddress initiatorAddress = null;
    HostAddress acceptorAddress = null;
    byte[] applicationData = null;
    /**
     * Four zero bytes, written wherever an address or the application data is absent, in place of
     * the type or length field.
     */
    static final byte[] zeros = {0, 0, 0, 0};
    private static Debug debug = new Debug();
    /**
     * Texts indexed by number: index 5 names the digest algorithm, and the others feed
     * GSSException and debug output.
     */
    private static final String[] messages;

    /**
     * Copies the three parts of the given binding, cloning the application data into a new array
     * so that later edits to the caller's array cannot alter this binding or its digest. Nothing
     * is serialized yet.
     */
    KrbChannelBinding(ChannelBinding binding) {
        super(binding.getInitiatorAddress(), binding.getAcceptorAddress(), binding.getApplicationData());

        this.initiatorAddress = new HostAddress(binding.getInitiatorAddress());
        this.acceptorAddress = new HostAddress(binding.getAcceptorAddress());
        byte[] data = binding.getApplicationData();
        if (data != null) {
            this.applicationData = new byte[data.length];
            System.arraycopy(data, 0, this.applicationData, 0, data.length);
        }
    }

    /**
     * Writes the fields in a fixed order: initiator address, acceptor address, then application
     * data. A present address adds its type, its length and its bytes. An absent address adds two
     * zero groups, and an address with no bytes adds its type and one zero group. Application data
     * adds its length and bytes, or one zero group. For example, with both addresses and the data
     * null, the result is five groups of zeros, 20 bytes.
     */
    byte[] serialize() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();

        byte[] bytes = null;
        if (this.initiatorAddress != null) {
            bytes = GssToken.intToBytes(this.initiatorAddress.addrType);
            out.write(bytes, 0, bytes.length);

            if (this.initiatorAddress.address != null) {
                bytes = GssToken.intToBytes(this.initiatorAddress.address.length);
                out.write(bytes, 0, bytes.length);

                out.write(this.initiatorAddress.address, 0, this.initiatorAddress.address.length);


            } else {

                out.write(zeros, 0, zeros.length);
            }

        } else {

            out.write(zeros, 0, zeros.length);

            out.write(zeros, 0, zeros.length);
        }

        if (this.acceptorAddress != null) {
            bytes = GssToken.intToBytes(this.acceptorAddress.addrType);
            out.write(bytes, 0, bytes.length);

            if (this.acceptorAddress.address != null) {
                bytes = GssToken.intToBytes(this.acceptorAddress.address.length);
                out.write(bytes, 0, bytes.length);

                out.write(this.acceptorAddress.address, 0, this.acceptorAddress.address.length);


            } else {

                out.write(zeros, 0, zeros.length);
            }

        } else {

            out.write(zeros, 0, zeros.length);

            out.write(zeros, 0, zeros.length);
        }

        if (this.applicationData != null) {
            bytes = GssToken.intToBytes(this.applicationData.length);
            out.write(bytes, 0, bytes.length);

            out.write(this.applicationData, 0, this.applicationData.length);


        } else {

            out.write(zeros, 0, zeros.length);
        }

        // Caching here is what lets computeDigest run afterwards; any digest cached earlier is
        // left as it was.
        this.bindingBytes = out.toByteArray();
        debug.out(Debug.OPTS_CAT_MARSHAL, messages[7]);
        debug.out(Debug.OPTS_CAT_MARSHAL, this.bindingBytes);

        return this.bindingBytes;
    }

    /**
     * Hashes bindingBytes with the algorithm named by messages[5] and caches the result; a result
     * not 16 bytes long fails with FAILURE. Any other exception, such as an unknown algorithm, is
     * wrapped as FAILURE carrying its text.
     */
    byte[] computeDigest()
            throws GSSException {
        try {
            // serialize must have run first; otherwise the call fails with UNAVAILABLE.
            if (this.bindingBytes == null) {

                I18NException.throwGSSException(GSSException.UNAVAILABLE, 0, messages[2]);
            }
        } catch (GSSException e) {
            throw e;
        }

        // Required digest length in bytes, the same length zeroDigest returns.
        int i = 16;
        try {
            MessageDigest messageDigest = MessageDigest.getInstance(messages[5]);


            try {
                messageDigest.update(this.bindingBytes);
                this.digest = messageDigest.digest();

                if (this.digest.length != i) {

                    this.digest = null;

                    I18NException.throwGSSException(GSSException.FAILURE, 0, messages[6], new Integer[]{Integer.valueOf(this.digest.length), Integer.valueOf(i)});


                }


            } catch (GSSException e) {

                throw e;
            }

            debug.out(Debug.OPTS_CAT_MARSHAL, messages[4]);
            debug.out(Debug.OPTS_CAT_MARSHAL, this.digest);
            return this.digest;

        } catch (GSSException e) {

            throw e;

        } catch (Exception e) {

            I18NException.throwGSSException(GSSException.FAILURE, 0, messages[3], new String[]{e.toString()});
            return null;
        }
    }

    /**
     * Returns a newly allocated 16-byte all-zero array, the same length computeDigest requires of
     * a real digest, so each caller gets its own copy.
     */
    static byte[] zeroDigest() {
        byte[] bytes = new byte[16];

        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = 0;
        }

        debug.out(Debug.OPTS_CAT_MARSHAL, messages[1]);
        return bytes;
    }

    /**
     * Compares a received digest with this binding's own, serializing and hashing first if either
     * cache is still empty. A null input fails with FAILURE instead of returning false.
     */
    private boolean verifyDigest(byte[] digestIn)
            throws GSSException {
        try {
            if (digestIn == null) {

                I18NException.throwGSSException(GSSException.FAILURE, 0, messages[0]);
            }
        } catch (GSSException e) {
            throw e;
        }

        if (this.bindingBytes == null) {
            serialize();

        }

        try {


            if (this.digest == null) {
                computeDigest();

            }
        } catch (GSSException e) {
            throw e;
        }


        // True only for the same length and the same bytes, so a digest of any other length never
        // matches.
        return Arrays.equals(this.digest, digestIn);
    }

    /**
     * A null binding means there is nothing to check, so any digest is accepted; otherwise
     * verifyDigest decides and its exceptions propagate.
     */
    protected static boolean checkBinding(KrbChannelBinding binding, byte[] compareDigest)
            throws GSSException {
        boolean bool = true;
        if (binding != null) {
            bool = binding.verifyDigest(compareDigest);
        }

        return bool;
    }

    /**
     * Two instances of this class are equal when their application data holds the same bytes and
     * each address pair is either both null or equal by HostAddress.equals. If this address is
     * null and the other is not, they differ. Any other object goes to ChannelBinding.equals, and
     * any exception during the comparison yields false.
     */
    @Override
    public boolean equals(Object other) {
        try {
            KrbChannelBinding otherBinding;
            if ((other != null) && ((other instanceof KrbChannelBinding))) {


                otherBinding = (KrbChannelBinding) other;

                if (!Arrays.equals(this.applicationData, otherBinding.applicationData)) {
                    return false;
                }

                boolean matches = (this.initiatorAddress == null) && (otherBinding.initiatorAddress == null);

                if (!matches && this.initiatorAddress != null) {

                    matches = this.initiatorAddress.equals(otherBinding.initiatorAddress);
                }

                if (!matches) return false;

                matches = (this.acceptorAddress == null) && (otherBinding.acceptorAddress == null);

                if (!matches && this.acceptorAddress != null) {

                    matches = this.acceptorAddress.equals(otherBinding.acceptorAddress);
                }

                return matches;
            }

            return super.equals(other);

        } catch (Exception e) {

            return false;
        }
    }

    /**
     * Returns the stored HostAddress itself, not a copy, so changes made through it also change
     * what a later serialize writes.
     */
    HostAddress getInitiatorHostAddress() {
        return this.initiatorAddress;
    }

    // Decodes the message strings.
    static {
        // Fills the eight-entry table slot by slot. Each pass XORs every char of the current
        // encoded text with a key chosen by its index mod 5, interns the result and stores it in
        // the current slot. Passes fill slots 0 through 7 in order, and only the last pass assigns
        // messages.
        String[] decoded = new String[8];
        String[] target = decoded;
        int slot = 0;
        String encoded = "";
        int next = -1;
        outer:
        while (true) {
            int current = next;
            char[] chars = encoded.toCharArray();
            int length = chars.length;
            int pos = 0;
            int limit = length;
            char[] buffer = chars;
            int checkEnd;
            if (length == 1) {
                checkEnd = 0;
            } else {
                checkEnd = 1;
            }
            while (true) {
                if (checkEnd == 0) {
                    char[] work = buffer;
                    int at = pos;
                    while (true) {
                        char ch = work[at];
                        int key;
                        switch (pos % 5) {
                            case 0:
                                key = 23;
                                break;
                            case 1:
                                key = 103;
                                break;
                            case 2:
                                key = 60;
                                break;
                            case 3:
                                key = 108;
                                break;
                            default:
                                key = 127;
                                break;
                        }
                        work[at] = (char) (ch ^ key);
                        pos++;
                        if (limit != 0) {
                            break;
                        }
                        work = buffer;
                        at = limit;
                    }
                    checkEnd = 1;
                    continue;
                }
                if (limit <= pos) {
                    String value = new String(buffer).intern();
                    // current starts at -1, so the first pass takes the default branch and writes
                    // slot 0; case 6 writes slot 7 and ends the loop.
                    switch (current) {
                        case 0:
                            target[slot] = value;
                            target = decoded;
                            slot = 2;
                            encoded = "";
                            next = 1;
                            continue outer;
                        case 1:
                            target[slot] = value;
                            target = decoded;
                            slot = 3;
                            encoded = "";
                            next = 2;
                            continue outer;
                        case 2:
                            target[slot] = value;
                            target = decoded;
                            slot = 4;
                            encoded = "";
                            next = 3;
                            continue outer;
                        case 3:
                            target[slot] = value;
                            target = decoded;
                            slot = 5;
                            encoded = "";
                            next = 4;
                            continue outer;
                        case 4:
                            target[slot] = value;
                            target = decoded;
                            slot = 6;
                            encoded = "";
                            next = 5;
                            continue outer;
                        case 5:
                            target[slot] = value;
                            target = decoded;
                            slot = 7;
                            encoded = "";
                            next = 6;
                            continue outer;
                        case 6:
                            target[slot] = value;
                            messages = decoded;
                            break outer;
                        default:
                            target[slot] = value;
                            target = decoded;
                            slot = 1;
                            encoded = "";
                            next = 0;
                            continue outer;
                    }
                }
                checkEnd = 0;
            }
        }
    }
}
