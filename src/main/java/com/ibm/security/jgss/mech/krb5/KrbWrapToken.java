package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.jgss.Debug;
import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.krb5.EncryptionKey;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.MessageProp;

class KrbWrapToken extends Krb5Token2 {

    // The parsed token bytes
    private byte[] token;
    private int offset;
    private int length;
    // Copy of the token bytes kept for type 3 tokens
    private byte[] payload;

    // Encoded message texts
    private static final String[] messages = {
	decode(""), decode(""), decode(""), decode(""), decode(""),
	decode(""), decode(""), decode(""), decode(""), decode(""),
	decode(""), decode(""), decode(""), decode(""), decode(""),
	decode(""), decode(""), decode(""), decode("")
    };

    // Reverses the XOR encoding of the message texts.
    private static String decode(String s) {
	char[] chars = s.toCharArray();
	int i = 0;
	if (chars.length > 0) do {
	    int key;
	    switch (i % 5) {
	    case 0:
		key = 4;
		break;
	    case 1:
		key = 105;
		break;
	    case 2:
		key = 120;
		break;
	    case 3:
		key = 38;
		break;
	    default:
		key = 92;
		break;
	    }
	    chars[i] = (char) (chars[i] ^ key);
	    i++;
	} while (i < chars.length);
	return new String(chars).intern();
    }

    // Create a token from the given bytes.
    protected KrbWrapToken(int tokenType, byte[] initializerToken,
	int offset, int length, MessageProp prop, int sequenceNumber,
	boolean confidential, EncryptionKey key, byte[] flags)
	throws GSSException {
	super(tokenType, prop, sequenceNumber, confidential, key, flags);
	// Parse the Token bytes
	parseToken(initializerToken, offset, length, flags);
    }

    // Create a new WrapToken.
    protected KrbWrapToken(int tokenType, MessageProp prop, int sequenceNumber,
	boolean confidential, EncryptionKey key, byte[] flags)
	throws GSSException {
	super(tokenType, prop, sequenceNumber, confidential, key, flags);
    }


    // Create a token from the given bytes and the parsed checksum values.
    private KrbWrapToken(int tokenType, byte[] initializerToken,
	int offset, int length, MessageProp prop, int sequenceNumber,
	boolean confidential, EncryptionKey key, byte[] checksum,
	byte[] tokenHeader, byte[] flags)
	throws GSSException {
	super(tokenType, prop, sequenceNumber, confidential, key,
	      checksum, tokenHeader, flags);
	// Parse the Token bytes
	parseToken(initializerToken, offset, length, flags);
    }


    private void parseToken(byte[] initializerToken, int offset,
			    int length, byte[] flags)
	throws GSSException {

	// Check for null Tokens
	if (initializerToken == null)
	    I18NException.throwGSSException(GSSException.FAILURE,
		0, messages[17]);
	// Use the token as is when it is an exact fit
	if (offset == 0 && initializerToken.length - offset == length)
	    token = initializerToken;
	else {
	    // Check for a buffer length error
	    if (initializerToken.length - offset < length)
		I18NException.throwGSSException(GSSException.FAILURE,
		    0,
		    messages[18],
		    new Integer[] { new Integer(initializerToken.length),
		    		    new Integer(offset),
		    		    new Integer(length) });
	    // Make exact fit Token
	    byte[] newToken = new byte[length];
	    System.arraycopy(initializerToken,
			     offset,
			     newToken,
			     0,
			     length);
	    token = newToken;
	}
	    
	// Now set and use only the new Token values
	this.offset = 0;
	this.length = length;
	// Replace the flags when they are given
	if (flags != null)
	    this.flags = flags;

	// Keep a copy of the token bytes for type 3 tokens
	if (tokenType == 3) {
	    payload = new byte[length];
	    System.arraycopy(token, this.offset, payload, 0, length);
	} 
    }


    @Override
    byte[] wrap() throws GSSException {
	if (tokenType != 1)
	    I18NException.throwGSSException(GSSException.UNAVAILABLE,
					    0,
					    messages[3],
					    new Integer[] { new Integer(tokenType) });
        try {
	    if (debug.on(Debug.OPTS_CAT_MARSHAL)) {
		debug.out(Debug.OPTS_CAT_MARSHAL, messages[1] + length + messages[2] + offset + messages[0]);
		debug.out(Debug.OPTS_CAT_MARSHAL, token);
	    }
	    // Continue to build the WRAP token.
	    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
	    // Collect the header data
	    byte[] header = buildHeader();
	    bytes.write(header);
	    // Compute checksum based on header
	    int keyUsage = 23;
	    if (confidential)
		keyUsage = 25;
	    byte[] checksum =
		computeChecksum(header, token, key, 
	      		keyUsage, true);
	    bytes.write(checksum);
    	    return bytes.toByteArray();
	} catch (GSSException e) {
	    throw e;
	} catch (Exception e) {
	    I18NException.throwGSSException(GSSException.FAILURE,
	      0,
	      messages[4],
	      new String[] { e.toString() } );
		return null;
	}
    }


    /**
     * Parses the stored token bytes into a new token.
     */
    @Override
    GssToken unwrap()
	throws GSSException {

	if (tokenType != 2)
	    I18NException.throwGSSException(GSSException.FAILURE,
		0, messages[15],
		new Integer[] { new Integer(tokenType) });
	if (debug.on(Debug.OPTS_CAT_UNMARSHAL)) {
	    debug.out(Debug.OPTS_CAT_UNMARSHAL, messages[14]);
	    debug.out(Debug.OPTS_CAT_UNMARSHAL, token);
	}
	return unwrap(token);
    }


    // Parse the given token bytes and build a type 3 token from this
    // token's data and the parsed values.
    protected GssToken unwrap(byte[] initToken)
	throws GSSException {

	try {
	    // Parse the WRAP token bytes to build the token objects
	    TokenParts parts = parseToken(initToken);
	    // Determine the key usage; throws GSSException
	    Krb5TokenCrypto helper = new Krb5TokenCrypto();
	    int sequenceNumber = helper.decodeSeqNumber(parts.getSequence(),
						 this.confidential,
						 this.key);
	    // Return a new MessageProp object for this token
	    MessageProp myProp = new MessageProp(false);
	    return new KrbWrapToken(3,
				    initToken,
				    0,
				    initToken.length,
				    myProp,
				    sequenceNumber,
				    this.confidential,
				    this.key,
				    parts.getChecksum(),
				    parts.getHeader(),
				    parts.getFlags());
	} catch (GSSException e) {
	    throw e;
	} catch (Exception e) {
	    I18NException.throwGSSException(GSSException.FAILURE,
	      0,
	      messages[5],
	      new String[] { e.toString() } );
		return null;
	}
    }


    @Override
    void process(byte[] applicationData, int start, int iLen)
        throws GSSException {

	if (tokenType != 3)
	    I18NException.throwGSSException(GSSException.UNAVAILABLE,
		0, messages[7], 
		new Integer[] { new Integer(tokenType) });
	// Use the message data provided by the application client
	byte[] localData = new byte[iLen];
	System.arraycopy(applicationData, start, localData, 0, iLen);

	// Setup the checksum token data
	int keyUsage = 25;
	if (confidential)
	    keyUsage = 23;
	byte[] expectedChecksum = computeChecksum(this.tokenHeader,
	    localData, this.key, keyUsage, true);
        if (debug.on(Debug.OPTS_CAT_UNMARSHAL)) {
	    debug.out(Debug.OPTS_CAT_UNMARSHAL, messages[11] + Thread.currentThread().getName() + messages[6]);
	    debug.out(Debug.OPTS_CAT_UNMARSHAL, messages[8]);
	    debug.out(Debug.OPTS_CAT_UNMARSHAL, expectedChecksum);

	    debug.out(Debug.OPTS_CAT_UNMARSHAL, messages[9]);
	    debug.out(Debug.OPTS_CAT_UNMARSHAL, localData);

	    debug.out(Debug.OPTS_CAT_UNMARSHAL, messages[12] + keyUsage);
	}

	// Compare the computed checksum with the received one.
	if (!Arrays.equals(expectedChecksum, this.checksum))
	    I18NException.throwGSSException(GSSException.BAD_MIC,
	      0,
	      messages[10] );
    }


    @Override
    byte[] getPayload()
        throws GSSException {

	if (tokenType != 3)
	    I18NException.throwGSSException(GSSException.UNAVAILABLE,
		0, messages[16], 
		new Integer[] { new Integer(tokenType) });
	return payload;
    }
}
