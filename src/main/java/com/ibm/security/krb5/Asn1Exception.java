/*
 * ASN.1 error reported through KrbException with a numeric code and one shared message text. The
 * message is built once, at class initialization, by XOR-decoding a character array; every
 * instance passes that same string with the caller's code to the superclass.
 */
package com.ibm.security.krb5;

public class Asn1Exception extends KrbException {
    private static final long serialVersionUID = -1976048972908891791L;
    private static final String message;
    static {
        String strEnc = "";
        char chArray[] = strEnc.toCharArray();
        int intArray[] = {
            81, 68, 76, 81, 36
        };
        int i = 0;
        int j = 0;
        int k = intArray.length;
        boolean flag = true;
        // A single pass: each character is XORed with an entry of intArray and the flag is
        // cleared, so the next iteration breaks out.
        do
        {
            if(!flag)
                break;
            if(chArray.length <= 1)
                flag = false;
            for(int l = i; l < chArray.length; l++)
            {
                chArray[l] ^= intArray[j % k];
                i++;
                flag = false;
            }

        } while(true);
        message = (new String(chArray)).intern();
    }

    public Asn1Exception(int i)
    {
        super(message, i);
    }
}
