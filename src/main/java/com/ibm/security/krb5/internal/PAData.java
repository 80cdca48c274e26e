/*
 * Models one pre-authentication entry, a type number with opaque bytes, and parses lists of them.
 * Static helpers look inside entries of type 19 (ETYPE-INFO2) or 11 (ETYPE-INFO) to pick an
 * encryption type, and to find the salt and string-to-key parameters for a given type. Both
 * helpers go through etypeInfo, which lays out each entry's fields by their context tag number.
 */
package com.ibm.security.krb5.internal;

import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * PA-DATA (RFC 4120 5.2.7): a pre-authentication type and its value.
 */
public class PAData {

    public static final int PA_ETYPE_INFO = 11;
    public static final int PA_ETYPE_INFO2 = 19;

    private final int pADataType;
    private final byte[] pADataValue;

    public PAData(int type, byte[] value) {
        this.pADataType = type;
        this.pADataValue = value;
    }

    public PAData(DerValue encoding) throws IOException {
        int type = 0;
        byte[] value = null;
        // Fields are matched by tag; a missing type stays 0 and a missing value stays null.
        for (DerValue field : new DerInputStream(encoding.toByteArray()).getSequence(2)) {
            if (field.isContextSpecific((byte) 1)) {
                type = field.getData().getInteger();
            } else if (field.isContextSpecific((byte) 2)) {
                value = field.getData().getOctetString();
            }
        }
        pADataType = type;
        pADataValue = value;
    }

    /** Parses a SEQUENCE OF PA-DATA (METHOD-DATA, or a padata field). */
    public static PAData[] parseSequence(DerInputStream in) throws IOException {
        // Turns each element of the SEQUENCE OF into a PAData, keeping order; an empty sequence
        // gives an empty array.
        DerValue[] values = in.getSequence(1);
        PAData[] pa = new PAData[values.length];
        for (int i = 0; i < values.length; i++) {
            pa[i] = new PAData(values[i]);
        }
        return pa;
    }

    public byte[] asn1Encode() {
        return new DerOutputStream().putSequence(new DerOutputStream()
                .putExplicit(1, new DerOutputStream().putInteger(pADataType))
                .putExplicit(2, new DerOutputStream().putOctetString(pADataValue)))
                .toByteArray();
    }

    /** The salt and string-to-key parameters that ETYPE-INFO2 or ETYPE-INFO gives an etype. */
    public static class SaltAndParams {
        public final String salt;
        public final byte[] params;

        public SaltAndParams(String salt, byte[] params) {
            this.salt = salt;
            this.params = params;
        }
    }

    /** The entries of ETYPE-INFO2 or ETYPE-INFO: each [0] etype, [1] salt, [2] s2kparams. */
    private static DerValue[][] etypeInfo(PAData pa) throws IOException {
        DerValue[] entries = new DerInputStream(pa.pADataValue).getSequence(1);
        // Each row has three slots, indexed by context tag: [0] etype, [1] salt, [2] s2kparams. A
        // field that is absent leaves its slot null.
        DerValue[][] fields = new DerValue[entries.length][3];
        for (int i = 0; i < entries.length; i++) {
            for (DerValue field : new DerInputStream(entries[i].toByteArray()).getSequence(3)) {
                // The low five bits of the tag are the context number, so a [0] field lands in
                // slot 0, [1] in slot 1 and [2] in slot 2.
                fields[i][field.getTag() & 0x1f] = field;
            }
        }
        return fields;
    }

    private static boolean isEtypeInfo(PAData pa) {
        return pa.pADataType == PA_ETYPE_INFO2 || pa.pADataType == PA_ETYPE_INFO;
    }

    /** The first etype that ETYPE-INFO2 or ETYPE-INFO names, else the default. */
    public static int getPreferredEType(PAData[] pas, int defaultEType)
            throws IOException {
        // A null array is treated as empty and so gives the default. Entries that are not
        // ETYPE-INFO types contribute no rows and are passed over.
        for (PAData pa : pas == null ? new PAData[0] : pas) {
            DerValue[][] entries = isEtypeInfo(pa) ? etypeInfo(pa) : new DerValue[0][];
            if (entries.length > 0) {
                // Only the first row of the first ETYPE-INFO entry with rows is used: a list
                // naming etypes 18 then 17 yields 18. That row's etype slot must be present.
                return entries[0][0].getData().getInteger();
            }
        }
        return defaultEType;
    }

    /** The salt and parameters for the etype from ETYPE-INFO2 or ETYPE-INFO, or null. */
    public static SaltAndParams getSaltAndParams(int eType, PAData[] pas)
            throws IOException {
        for (PAData pa : pas == null ? new PAData[0] : pas) {
            if (!isEtypeInfo(pa)) {
                continue;
            }
            for (DerValue[] entry : etypeInfo(pa)) {
                // Rows for other etypes are skipped. The first row matching eType, in the first
                // PA-DATA that has one, gives the result.
                if (entry[0].getData().getInteger() != eType) {
                    continue;
                }
                String salt = null;
                if (entry[1] != null) {
                    // ETYPE-INFO2 carries the salt as a GeneralString, while ETYPE-INFO carries
                    // raw octets, decoded here as UTF-8. A missing salt stays null.
                    salt = pa.pADataType == PA_ETYPE_INFO2
                            ? entry[1].getData().getGeneralString()
                            : new String(entry[1].getData().getOctetString(),
                                    StandardCharsets.UTF_8);
                }
                // Parameters are read only from ETYPE-INFO2; for ETYPE-INFO, or when slot 2 is
                // empty, they are null.
                byte[] params = entry[2] == null || pa.pADataType != PA_ETYPE_INFO2
                        ? null : entry[2].getData().getOctetString();
                return new SaltAndParams(salt, params);
            }
        }
        // No ETYPE-INFO row named the requested etype, or none was given.
        return null;
    }
}
