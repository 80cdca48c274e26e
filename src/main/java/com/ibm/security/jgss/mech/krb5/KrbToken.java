/*
 * Builds and reads Kerberos-mechanism GSS tokens in three roles chosen by the token type. Type 1
 * holds outgoing data that wrap() turns into a 16-byte prefix followed either by the data and a
 * checksum or by ciphertext. Type 2 holds a received token that unwrap() parses and then checks or
 * decrypts. Type 3 holds the recovered payload. The unwrap path ends by constructing a new type-3
 * token, so getPayload() is how callers read unwrapped data. Privacy is taken from the first flag
 * byte or the supplied MessageProp and kept in a field that wrap() reads and unwrapToken()
 * overwrites; both directions derive the key usage from isInitiator with the two values swapped.
 */
package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.jgss.Debug;
import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.krb5.EncryptedData;
import com.ibm.security.krb5.EncryptionKey;
import com.ibm.security.krb5.KrbException;
import com.ibm.security.krb5.internal.crypto.Decryptor;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.MessageProp;

class KrbToken extends Krb5Token3 {

	    // Instance data

	    private Debug debug = new Debug();
	    /**
	     * Token bytes; after the data constructor runs, either the caller's array when it is used
	     * whole, or a private copy of the slice with offset reset to 0.
	     */
	    private byte[] token;
	    private int offset;
	    private int length;
	    private byte[] payload; // Set only for type 3 tokens.
	    /**
	     * Chooses between checksum and encryption in wrap(); set from the MessageProp after the
	     * flags are applied, and replaced by the parsed token's value in unwrapToken().
	     */
	    private boolean privacy = false;
	    
	    // Static data
	    
	    private static final String strings[];

	    static {
	        // Obfuscated text, decoded once when the class is loaded.
	        String[] encoded = new String[] {
	            "", "", "", "", "", "", "", "", "", "", "", "",
	            "", "", "", "", "", "", "", "", "", "", "", "",
	            "", "", "", "", "", "", "", "", "", "", "", ""
	        };
	        // Each entry is recovered by XORing every character with a mask that cycles through
	        // five values by position (pos % 5), then interned; the methods below pass entries by
	        // index to the error and debug calls.
	        String[] decoded = new String[encoded.length];
	        for (int n = 0; n < encoded.length; n++) {
	            char[] chars = encoded[n].toCharArray();
	            int pos = 0;
	            if (chars.length > 0) do {
	                int mask;
	                switch (pos % 5) {
	                    case 0:
	                        mask = 67;
	                        break;
	                    case 1:
	                        mask = 60;
	                        break;
	                    case 2:
	                        mask = 126;
	                        break;
	                    case 3:
	                        mask = 4;
	                        break;
	                    default:
	                        mask = 101;
	                        break;
	                }
	                chars[pos] = (char) (chars[pos] ^ mask);
	                pos++;
	            } while (pos < chars.length);
	            decoded[n] = new String(chars).intern();
	        }
	        strings = decoded;
	    }
	    
	    /**
	     * Validates and normalizes the token slice, keeps a separate payload copy for type 3, then
	     * applies the flags to the caller's MessageProp before caching its privacy setting.
	     */
	    KrbToken(int tokenType, byte[] token, int offset, int length, 
	        MessageProp mProp, int seqNumber, 
	        boolean isInitiator, 
	        EncryptionKey key,
	        byte[] flags)
	        throws GSSException {

	        super(tokenType, flags, mProp, seqNumber, isInitiator, key);
	        if (token == null) {
	            I18NException.throwGSSException(GSSException.FAILURE, 0, strings[34]);
	        }
	        this.token = token;
	        this.offset = offset;
	        this.length = length;
	 
	        // Example: a 20-byte array with offset 0 and length 20 is kept as is; offset 4 and
	        // length 10 fall to the copy branch and keep bytes 4 to 13; offset 4 and length 20
	        // leave only 16 bytes and raise a failure carrying all three numbers.
	        if (offset == 0 && token.length - offset == length) {
	            // The array holds exactly the token data; no copy needed.
	        } else if (token.length - offset < length) {
	            Integer args[] = {
	                    new Integer(token.length), new Integer(offset), new Integer(length)};
	            
	            I18NException.throwGSSException(GSSException.FAILURE, 0, 
	                strings[35], args);
	        } else {

	            // Create a separate copy of only the relevant part.
	            byte[] temp = new byte[length];
	            System.arraycopy(token, offset, temp, 0, length);
	            this.token = temp;
	            this.offset = 0;
	        }

	        // Store payload
		if (tokenType == 3)
		{
			 // Copied again so the payload does not share the array held in token.
			 payload = new byte[this.length];
			 System.arraycopy(this.token, this.offset, payload, 0, this.length);
		}

		if (flags != null) {
		    this.tokenFlags = flags;
		    // Only the first flag byte is tested against the bit in TWO_BYTE_ARRAY[0]; this
		    // overwrites the privacy the caller set in mProp, so flags take precedence when given.
		    if ((this.tokenFlags[0] & (TWO_BYTE_ARRAY[0])) == TWO_BYTE_ARRAY[0]) {
		    	mProp.setPrivacy(true);
		    } else {
		    	mProp.setPrivacy(false);
		    }
		}
		// Read after the flag step so the field reflects the flags when present, otherwise the
		// caller's choice.
		privacy = mProp.getPrivacy(); 
	    }
	    
	    /**
	     * Same flag and privacy handling as the data constructor, but token, offset, length and
	     * payload are left unset.
	     */
	    protected KrbToken(int tokenType, 
	        byte[] flags,
	        MessageProp mProp,
	        int seqNumber, 
	        boolean isInitiator, 
	        EncryptionKey key) 
	        throws GSSException {

	        super(tokenType, flags, mProp, seqNumber, isInitiator, key);

	        if (flags != null) {
	            this.tokenFlags = flags;
	            if ((tokenFlags[0] & (TWO_BYTE_ARRAY[0])) == TWO_BYTE_ARRAY[0]) {
	            	mProp.setPrivacy(true);
	            } else {
	                mProp.setPrivacy(false);
	            }
	        }
	        privacy = mProp.getPrivacy();
	    }

	    /**
	     * Returns the payload of this token.
	     * @return the payload of this token
	     * @throws GSSException if this token is not of type 3
	     */	
	    @Override
	    byte[] getPayload() throws GSSException {

	        // payload is filled only by the data constructor for type 3; any other type fails with
	        // its type number.
	        if (tokenType == 3) { 
	            return payload;
	        } else {
	            I18NException.throwGSSException(GSSException.FAILURE, 0, 
		            strings[2], new Integer[]{new Integer(tokenType)});
	        }
	        // Needed by the compiler, since throwGSSException is an ordinary method call.
	        return null; // unreachable statement

	    }

	    /*
	     * Wraps an array of bytes in a GSSToken.
	     */
	    @Override
	    byte[] wrap() throws GSSException {

		    try {
	            if (tokenType != 1) {
	                I18NException.throwGSSException(GSSException.FAILURE, 0, 
	                    strings[5], new Integer[] { new Integer(tokenType)});
	            }
		        if (debug.on(Debug.OPTS_CAT_MARSHAL)) {
		            debug.out(Debug.OPTS_CAT_MARSHAL, strings[16] + length 
		                        + strings[7] + offset  + strings[4]);
		            debug.out(Debug.OPTS_CAT_MARSHAL, token);
		        }

		        ByteArrayOutputStream bytesOut = new ByteArrayOutputStream();

		        byte[] header = buildHeader();
		        byte[] seqNumBytes = new Krb5TokenCrypto().encodeSeqNumber(seqNumber, isInitiator, key);

		        debug.out(Debug.OPTS_CAT_UNMARSHAL, strings[14]);
		        debug.out(Debug.OPTS_CAT_UNMARSHAL,  seqNumBytes);

		        // Make the token header. The checksum length is set later.

		        byte[] fullTokenBuf = new byte[16];
		        // The header and encoded sequence number fill a fixed 16-byte prefix; if together
		        // they are longer, arraycopy throws and the generic catch reports a failure.
		        System.arraycopy(header, 0, fullTokenBuf, 0, header.length);
		        int nextOut = header.length;
		        System.arraycopy(seqNumBytes, 0, fullTokenBuf, nextOut, seqNumBytes.length);

		        // Initiator wraps with 24 and acceptor with 22; unwrapToken uses the opposite
		        // mapping, so each side verifies the tokens its peer wrapped.
		        int keyUsage = isInitiator ? 24 : 22;

		        byte[] encData = null;
		        byte[] checksum = null;

		        if (privacy == false) {
		            if (debug.on(Debug.OPTS_CAT_MARSHAL)) {
		                debug.out(Debug.OPTS_CAT_MARSHAL, strings[10]);        
		            }
		            // Compute the checksum over the header and the message.
		            checksum = 
		                computeChecksum(fullTokenBuf, token, offset, length, keyUsage, key);
		             // Written after computeChecksum, so the checksum covers the prefix as it
		             // stood before these two bytes were set here; a 12-byte checksum stores 0x00
		             // and 0x0C, big-endian.
		             fullTokenBuf[4] = (byte) (checksum.length >>> 8); // Set checksum length
		             fullTokenBuf[5] = (byte) (checksum.length);
		             
		        } else {
			            if (debug.on(Debug.OPTS_CAT_MARSHAL)) {
			                debug.out(Debug.OPTS_CAT_MARSHAL, strings[8]);        
			            }
			            // Plaintext is the message followed by a copy of the 16-byte prefix;
			            // unwrapToken strips those 16 trailing bytes after decrypting.
			            byte[] mustBeEncrypted = new byte[length + fullTokenBuf.length];
						System.arraycopy(token, offset, mustBeEncrypted, 0, length);
						System.arraycopy(fullTokenBuf, 0, mustBeEncrypted, 
							length, fullTokenBuf.length);
			            EncryptedData encryptedData = new EncryptedData(key, 
				        mustBeEncrypted, null, keyUsage);
						encData = encryptedData.getBytes();
	        }

                // Write the header, then the data
                bytesOut.write(fullTokenBuf);
               
                // The whole token array is written, which equals the message slice because the
                // data constructor reduced it to offset 0 and exact length.
                if (encData == null) {
                   // Copy the message itself and checksum
                    bytesOut.write(token);
                    bytesOut.write(checksum);
                   
                } else {
                     // Copy the encrypted data.
                     bytesOut.write(encData);
                }

                if (debug.on(Debug.OPTS_CAT_MARSHAL)) {
                    debug.out(Debug.OPTS_CAT_MARSHAL, strings[9]);
                    debug.out(Debug.OPTS_CAT_MARSHAL,  fullTokenBuf);

                    debug.out(Debug.OPTS_CAT_MARSHAL, strings[15]);
                    debug.out(Debug.OPTS_CAT_MARSHAL, checksum);
                    
                    debug.out(Debug.OPTS_CAT_MARSHAL, strings[11]);
                    debug.out(Debug.OPTS_CAT_MARSHAL, encData == null ? token : encData);
                    debug.out(Debug.OPTS_CAT_MARSHAL, strings[12]);
                    debug.out(Debug.OPTS_CAT_MARSHAL, strings[13]
                    	+ keyUsage);
                }
            
            return bytesOut.toByteArray();

        } catch (GSSException ge) {  
            // Rethrown unchanged so the generic catch below does not rewrap errors already raised,
            // such as the type check.
            throw ge;
		    } catch (KrbException ke) {
		        // Kerberos errors keep their return code as the minor status.
		        I18NException.throwGSSException(GSSException.FAILURE, ke.returnCode(), 
		            strings[3], new String[] {ke.toString()});
		    } catch (Exception ee) {
		        I18NException.throwGSSException(GSSException.FAILURE, 0, 
		            strings[6], new String[] { ee.toString()});
		    }
 		 return null;
  	  } 

	    /**
	     * Unwraps the token held by this object.
	     */
	    @Override
	    GssToken unwrap() throws GSSException {
	        try {
	        	if (tokenType != 2) {
	                I18NException.throwGSSException(GSSException.FAILURE, 0, 
	                    strings[0], new Integer[]{ new Integer(tokenType)});
	        	}
	            if (debug.on(Debug.OPTS_CAT_UNMARSHAL)) {
	                debug.out(Debug.OPTS_CAT_UNMARSHAL, strings[1]);
	                debug.out(Debug.OPTS_CAT_UNMARSHAL, token);
	            }
	            // The whole array is passed, since the constructor already reduced it to the token
	            // slice.
	            return unwrapToken(token);
	        } catch (GSSException ge) {
	            throw ge;
	        }
	    }

	    /**
	     * Parses the token, recovers the message by checksum verification or decryption, decodes
	     * the sequence number, and returns a new type-3 token holding the message.
	     */
	    protected GssToken unwrapToken(byte[] sourceToken) throws GSSException {
	    
	        try {
	        	ParsedToken2 parsed = parseToken(sourceToken);
	        	if (debug.on(Debug.OPTS_CAT_UNMARSHAL)) {
	        	       debug.out(Debug.OPTS_CAT_UNMARSHAL, strings[28]);
	        	}

	        	byte[] plainData = null;
	        	
			byte[] flags = parsed.getFlags();
			byte[] encData = parsed.getData();
	        	int keyUsage = isInitiator ? 22 : 24;

	        	// Privacy now follows the received token, replacing the value set at construction.
	        	privacy = parsed.isPrivate();

	        	if (privacy == false) {
	        	    if (debug.on(Debug.OPTS_CAT_UNMARSHAL)) {
	                       debug.out(Debug.OPTS_CAT_UNMARSHAL, strings[18]); 
	        	    }

	                // Plain tokens end in a 12-byte checksum: for 40 data bytes the message is
	                // bytes 0 to 27 and the checksum bytes 28 to 39; fewer than 12 bytes gives a
	                // negative array size, reported as a generic failure.
	                int checksumOffset = encData.length - 12;
	                       
	        	    plainData = new byte[checksumOffset];
	                    
	        	    System.arraycopy(encData, 0, plainData, 0, checksumOffset);
	                    
	        	    // Get the checksum

	        	    byte[] checksumData = new byte[12];
	        	    System.arraycopy(encData, checksumOffset, checksumData, 0, 12);

	                    byte[] header = parsed.getHeader();

	        	    // Recomputed over the parsed header and the recovered message with this side's
	        	    // unwrap key usage.
	        	    byte[] expectedChecksum = computeChecksum
				(header, 
				 plainData, 0, plainData.length,
				 keyUsage, key);

	        	    if (debug.on(Debug.OPTS_CAT_UNMARSHAL)) {
	                           debug.out(Debug.OPTS_CAT_UNMARSHAL, strings[24] 
	                                     + Thread.currentThread().getName() + strings[31]);
	                           debug.out(Debug.OPTS_CAT_UNMARSHAL, strings[27]);
	                           debug.out(Debug.OPTS_CAT_UNMARSHAL,  parsed.getHeader());
	                           debug.out(Debug.OPTS_CAT_UNMARSHAL, strings[25]);
	                           debug.out(Debug.OPTS_CAT_UNMARSHAL,  plainData);
	                           debug.out(Debug.OPTS_CAT_UNMARSHAL, strings[19]);
	                           debug.out(Debug.OPTS_CAT_UNMARSHAL,  expectedChecksum);
	                           debug.out(Debug.OPTS_CAT_UNMARSHAL, strings[33] 
	                                            + this.offset + strings[20] + this.length);
	                           debug.out(Debug.OPTS_CAT_UNMARSHAL, strings[17]);
	                           debug.out(Debug.OPTS_CAT_UNMARSHAL, strings[29] + keyUsage);
	        	    }

			// The checksum length declared in the token must match the computed length before the
			// bytes are compared; either mismatch raises BAD_MIC.
			if (parsed.getChecksumLength() != expectedChecksum.length) {
				I18NException.throwGSSException(GSSException.BAD_MIC, 0, 
	        			strings[22]);
			}

	        	    if (Arrays.equals(expectedChecksum, checksumData) == false) {
				if (debug.on(Debug.OPTS_CAT_UNMARSHAL)) {
	      			  	debug.out(Debug.OPTS_CAT_UNMARSHAL, strings[30]);
	      			  	debug.out(Debug.OPTS_CAT_UNMARSHAL, checksumData);
	      			  	debug.out(Debug.OPTS_CAT_UNMARSHAL, expectedChecksum);
	      			  }
	        		I18NException.throwGSSException(GSSException.BAD_MIC, 0, 
	        				       strings[32]);
	        		
	        	    }
	        	       
	        	} else {
					if (debug.on(Debug.OPTS_CAT_UNMARSHAL)) {
						debug.out(Debug.OPTS_CAT_UNMARSHAL, strings[26]);
					}
					Decryptor decryptor = new Decryptor();
					// Decrypts with the raw key bytes and the same key usage the peer used when
					// encrypting.
					decryptor.decrypt(encData, key.getBytes(), null, keyUsage);
					byte[] fullData = decryptor.decryptedData(null);
					// Drop the trailing 16-byte header copy.
					plainData = new byte[fullData.length - 16];
					System.arraycopy(fullData, 0, plainData, 0, plainData.length);
	        	}
	        	if (debug.on()) {
	        	    debug.out(Debug.OPTS_CAT_UNMARSHAL, strings[23]);
	        	}

	        	 byte[] seqNumBytes = parsed.getSeqNumber();

				// Decoded with the same isInitiator and key that wrap() uses to encode.
				int localSeqNum = new Krb5TokenCrypto().decodeSeqNumber(seqNumBytes, isInitiator, key);
	        	 
				 MessageProp mProp = new MessageProp(privacy);
				 // The parsed flags are passed on, so when present they set the new token's
				 // privacy again through the flag bit test.
				 return new KrbToken(3, plainData,
			         0, plainData.length,
					 mProp, localSeqNum, isInitiator, key, flags);

	        } catch (GSSException gssError) {
	        	throw gssError;
		    } catch (Exception ee) {
		        I18NException.throwGSSException(GSSException.FAILURE, 0, 
		            strings[21], new String[] { ee.toString()});
		    }
		    return null;
	    }
}
