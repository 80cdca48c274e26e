/*
 * Represents the target's reply in SPNEGO negotiation, the NegTokenTarg sequence, and converts it
 * to and from DER. A token is built in one of two ways: from field values, where the two byte
 * arrays are cloned, or by parse reading a DER sequence whose context tags [0] to [3] select
 * negResult, mechType, responseToken and mechListMIC; any other tag aborts with an IOException.
 * encode writes the non-null fields back in tag order. GSSUtil.useMSInterop changes mechListMIC
 * handling both ways: parse ignores it, and encode substitutes the response token when no MIC is
 * set. Text for toString and debug output comes from a table built once in the static initializer.
 */
package com.ibm.security.jgss.mech.spnego;

import com.ibm.misc.HexDumpEncoder;
import com.ibm.security.jgss.Debug;
import com.ibm.security.jgss.GSSUtil;
import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;
import com.ibm.security.util.ObjectIdentifier;

import java.io.IOException;
import java.math.BigInteger;
import java.util.ArrayList;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.Oid;

class TargNegToken
{
    /**
     * Null when the token carried no negResult; encode and toString then leave it out.
     */
    private Integer negResult;

    private Oid mechType;

    private byte[] responseToken;

    private byte[] mechListMIC;

    /**
     * Values of the negResult ENUMERATED, matching the alternatives listed in parse.
     */
    public static final int ACCEPT_COMPLETED = 0;
    public static final int ACCEPT_INCOMPLETE = 1;
    public static final int REJECT = 2;

    private static Debug debug = new Debug();
    /**
     * Captured when the instance is created and checked before each debug write.
     */
    private boolean debugOn = debug.on(Debug.OPTS_CAT_CONTEXT);

    private static final HexDumpEncoder hexEncoder = new HexDumpEncoder();

    public TargNegToken(Integer negResult, Oid mechType,
                        byte[] responseToken, byte[] mechListMIC) {

        this.negResult = negResult;
        this.mechType = mechType;

        // Cloning keeps later changes to the caller's array from altering this token; a null
        // argument leaves the field unset, so encode skips that tag.
        if (responseToken != null)
            this.responseToken = responseToken.clone();

        if (mechListMIC != null)
            this.mechListMIC = mechListMIC.clone();
    }

    public TargNegToken(DerInputStream derToken) throws
    IOException, GSSException {

        parse(derToken);
    }

    private void parse(DerInputStream targNegTokenStream)
        throws IOException, GSSException {

        try {
            // NegTokenTarg ::= SEQUENCE {

            DerValue[] seq = targNegTokenStream.getSequence(3);

            if (seq.length > 0) {
                for (int i = 0; i < seq.length; i++) {
                    int tag = seq[i].getTag();

                    // Only the low five bits, the tag number, are compared, so a constructed
                    // context tag such as 0xA2 (1010 0010) selects case 2; class and form bits are
                    // ignored.
                    switch (tag & 0x1f) {
                    case 0:
                        // negResult:   ENUMERATED {
                        //   accept_completed(0)
                        //   accept_incomplete(1),
                        //   reject(2)
                        // }

                        negResult =
                            new Integer(seq[i].getData().getEnumerated().intValue());
                        break;
                    case 1:
                        // supportedMech:  OBJECT IDENTIFIER
                        mechType =
                            new Oid(seq[i].getData().getOID().toString());
                        break;
                    case 2:
                        // responseToken:      OCTET STRING
                        responseToken = seq[i].getData().getOctetString();
                        break;

                    case 3:
                        // mechListMIC:        OCTET STRING
                        // skipped when MS interop is enabled

                        if (!GSSUtil.useMSInterop()) {
                            mechListMIC = seq[i].getData().getOctetString();

                            if (debugOn) {
                                debug.out(Debug.OPTS_CAT_CONTEXT,
                                          strings[6] + hexDump(mechListMIC));
                            }
                        }
                        break;
                    // Any tag number from 4 to 31 ends up here.
                    default:
                        // Should never get here.
                        throw new IOException(strings[7]);
                    }
                }
            }
        } catch (IOException e) {
            throw e;
        }
    }

    public byte[] encode() throws IOException {

        // Holds only the fields that are present, added in tag order 0 to 3, so the output keeps
        // the sequence's field order.
        ArrayList optional = new ArrayList();
        DerOutputStream temp ;

        if (negResult != null) {
            temp = new DerOutputStream();
            // The Integer goes through its decimal text: ACCEPT_INCOMPLETE becomes "1", then
            // BigInteger 1, which is DER-encoded as ENUMERATED.
            temp.putEnumerated(new BigInteger(negResult.toString()));
            // Each field is wrapped in an explicit context tag: class 0x80 plus the constructed
            // flag gives 0xA0 for [0], 0xA1 for [1] and so on, with the inner DER element as its
            // content.
            optional.add(new DerValue(DerValue.createTag((byte)0x80,
                                      true, (byte)0), temp.toByteArray()));
        }

        if (mechType != null) {
            temp = new DerOutputStream();
            temp.putOID(new ObjectIdentifier(mechType.toString()));
            optional.add(new DerValue(DerValue.createTag((byte)0x80,
                                      true, (byte)1), temp.toByteArray()));
        }

        if (responseToken != null) {
            temp = new DerOutputStream();
            temp.putOctetString(responseToken);
            optional.add(new DerValue(DerValue.createTag((byte)0x80,
                                      true, (byte)2), temp.toByteArray()));
        }
        // Under MS interop, a missing mechListMIC is replaced by the response token
        if (mechListMIC != null) {
            temp = new DerOutputStream();
            temp.putOctetString(mechListMIC);
            optional.add(new DerValue(DerValue.createTag((byte)0x80,
                                                         true, (byte)3),
                                      temp.toByteArray()));
        } else if (GSSUtil.useMSInterop() && responseToken != null) {
            if (debugOn) {
                debug.out(Debug.OPTS_CAT_CONTEXT, strings[8]);
            }

            temp = new DerOutputStream();
            temp.putOctetString(responseToken);
            optional.add(new DerValue(DerValue.createTag((byte)0x80,
                                                         true, (byte)3),
                                      temp.toByteArray()));
        }


        // When every field is null this still produces an empty SEQUENCE.
        DerValue[] elements = new DerValue[optional.size()];
        optional.toArray(elements);

        temp = new DerOutputStream();
        temp.putSequence(elements);
        return temp.toByteArray();
    }

    public Integer getNegResult() {
        return negResult;
    }

    public Oid getMechType() {
        return mechType;
    }

    public byte[] getResponseToken() {
        return responseToken;
    }

    public byte[] getMechListMIC() {
        return mechListMIC;
    }

    @Override
    public String toString() {

        // strings[0] and strings[1] bracket the text; each present field adds its label from
        // strings[2] to strings[5], and byte arrays are shown as hex dumps.
        StringBuffer content = new StringBuffer();

        content.append(strings[0]);
        if (negResult != null)
            content.append(strings[2] + negResult.toString());
        if (mechType != null)
            content.append(strings[3] + mechType.toString());
        if (responseToken != null)
            content.append(strings[4] + hexDump(responseToken));
        if (mechListMIC != null)
            content.append(strings[5] + hexDump(mechListMIC));
        content.append(strings[1]);

        return content.toString();
    }

    private String hexDump(byte[] in) {
        return hexEncoder.encode(in);
    }


    /**
     * Nine text entries used by toString, parse and encode, filled once by the static initializer
     * below.
     */
    private static final String strings[];

    static
    {
        String strEnc[] = new String[9];
        int strEncCount = 0;
        int strEncKey = -1;
        char chArray[];
        // Each pass decodes one buffer into the next slot of strEnc; the loop ends when a pass
        // leaves tmp null.
        for(StringBuffer tmp = new StringBuffer(""); tmp != null;)
        {
            chArray = tmp.toString().toCharArray();
            tmp = null;
            int intArray[] = {
                116, 68, 41, 3, 59
            };
            int idx = 0;
            int key[] = intArray;
            boolean unloaded = true;
            // One effective pass: the inner loop XORs each character with key[i % 5], so the
            // five-entry key repeats along the string, and it clears unloaded; an array of length
            // 0 or 1 is also stopped by the length check.
            while(unloaded) 
            {
                if(chArray.length <= 1)
                    unloaded = false;
                for(int i = idx; i < chArray.length; i++)
                {
                    chArray[i] ^= key[i % 5];
                    idx++;
                    unloaded = false;
                }

            }
            strEnc[strEncCount++] = new String(chArray).intern();
            // strEncKey steps through -1, 0, 1 and on up to 7. Every value before 7 queues another
            // buffer. There is no case for 7, so tmp stays null and the loop stops after all nine
            // slots, indices 0 to 8, are filled.
            switch(strEncKey)
            {
            case -1:
                strEncKey = 0;
                tmp = new StringBuffer("");
                break;

            case 2: // '\002'
                strEncKey = 3;
                tmp = new StringBuffer("");
                break;

            case 0: // '\0'
                strEncKey = 1;
                tmp = new StringBuffer("");
                break;

            case 1: // '\001'
                strEncKey = 2;
                tmp = new StringBuffer("");
                break;

            case 3: // '\003'
                strEncKey = 4;
                tmp = new StringBuffer("");
                break;

            case 4: // '\004'
                strEncKey = 5;
                tmp = new StringBuffer("");
                break;

            case 5: // '\005'
                strEncKey = 6;
                tmp = new StringBuffer("");
                break;

            case 6: // '\006'
                strEncKey = 7;
                tmp = new StringBuffer("");
                break;

            };
        }

        strings = strEnc;
    }
}
