package com.ibm.security.jgss.mech.krb5;

import com.ibm.crypto.provider.AESKeySpec;
import com.ibm.security.jgss.Debug;
import com.ibm.security.jgss.GSSManagerImpl;
import com.ibm.security.jgss.TokenHeader;
import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.krb5.EncryptionKey;

import java.io.InputStream;

import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.Oid;

/**
 * Abstract base class for krb5 GSS-API tokens.
 */

abstract class GssToken {

	/**
	 * Returns the bytes of the token that this one makes.
	 */

	abstract byte[] wrap() throws GSSException;

	/**
	 * Returns the token that the received bytes of this one hold.
	 */

	abstract GssToken unwrap() throws GSSException;

	/**
	 * Wraps the body in a krb5 specific GSS token header.
	 */

	byte[] wrapHeader(byte[] body) throws GSSException {

		TokenHeader tokenHeader = new TokenHeader(GSSManagerImpl.MECH_TYPE_KRB5, body);
		return tokenHeader.asn1Encode();
	}

	/**
	 * Unwraps the GSS token header.
	 */

	static byte[] unwrapHeader(byte[] tokenInputBuffer, int tokenOffset,
			int tokenLen) throws GSSException {

		try {
			byte[] tokenCopy = new byte[tokenLen];
			System.arraycopy(tokenInputBuffer, tokenOffset, tokenCopy, 0, tokenLen);

			TokenHeader tokenHeader = new TokenHeader(tokenCopy, true);

			Oid mechType = tokenHeader.getMechanism();
			if (!mechType.equals(GSSManagerImpl.MECH_TYPE_KRB5)) {

				I18NException.throwGSSException(
					GSSException.DEFECTIVE_TOKEN,
					0,
					strings[GssToken.CODE_11],
					new String[] {
						mechType.toString(),
						GSSManagerImpl.MECH_TYPE_KRB5.toString()});
			}

			return tokenHeader.getMechToken();			

		} catch (GSSException gsse) {
			throw gsse;
		} catch (Exception e) {
			I18NException.throwGSSException(
				GSSException.FAILURE,
				0,
				strings[GssToken.CODE_10],
				new String[] {e.toString()});
		}

		return null;
	}

	/**
	 * Reads a generalized krb5 GSS-API token which is made up of a
	 * <code>TokenHeader</code> followed by its Mech Token.
	 * 
	 * @param istream  the InputStream from which the token is to be read.
	 * @return the krb5 GSS-API token read from the input stream.
	 * @exception GSSException
	 */

	static byte[] readTokenFromStream(InputStream istream)
		throws GSSException {

		try {

			TokenHeader tokenHeader = new TokenHeader(istream, true);
				
			Oid mechType = tokenHeader.getMechanism();
			if (!mechType.equals(GSSManagerImpl.MECH_TYPE_KRB5)) {

				I18NException.throwGSSException(
					GSSException.DEFECTIVE_TOKEN,
					0,
					strings[GssToken.CODE_9],
					new String[] {
						mechType.toString(),
						GSSManagerImpl.MECH_TYPE_KRB5.toString()});
			}

			return tokenHeader.getMechToken();

		} catch (GSSException gsse) {
			throw gsse;
		} catch (Exception e) {
			I18NException.throwGSSException(
				GSSException.FAILURE,
				0,
				strings[GssToken.CODE_8],
				new String[] {e.toString()});
		}
	
		return null;
	}			

	static final byte[] FILL_PAIR = new byte[] {(byte) 0xff, (byte) 0xff, };

	protected EncryptionKey key = null;

	static final byte ZERO_BYTE = (byte) 0x00;

	static final byte MINUS_ONE_BYTE = (byte) 0xff;

	static final int ZERO_INT = 0;

	static final int TWO_INT = 2;

	static final int FOUR_INT = 4;

	static final int SIX_INT = 6;

	protected static byte ONE_BYTE_ARRAY[] = new byte[] {(byte) 0x01};

	protected static byte TWO_BYTE_ARRAY[] = new byte[] {(byte) 0x02};

	protected static byte FOUR_BYTE_ARRAY[] = new byte[] {(byte) 0x04};

	static final int ONE_INT = 1;

	static final int CONST_TWO = 2;

	static final int THREE_INT = 3;

	static final int CHECKSUM_LENGTH = 8;

	static final int KEY_LENGTH = 8;

	static final int BLOCK_LENGTH = 8;

	static final int HEADER_LENGTH = 16;

	protected static Debug debug = new Debug();

	protected static final int FIFTEEN_INT = 15;

	protected static final int INT_ZERO = 0;

	protected static final int THIRTEEN_INT = 13;

	protected static final int ZERO_VALUE = 0;

	protected static final int ZERO_CONST = 0;

	protected static final int TWENTY_TWO_INT = 22;

	protected static final int TWENTY_THREE_INT = 23;

	protected static final int TWENTY_FOUR_INT = 24;

	protected static final int TWENTY_FIVE_INT = 25;

	/**
	 * Write four bytes of integer x in little endian order.
	 * 
	 * @param x  a 32-bit integer.
	 * @param array  a byte array whose four bytes starting at offset will be set.
	 * @param offset  the index of the first byte to set.
	 */

	static void writeIntLE(int x, byte array[], int offset) {
		
		for (int i = 0; i < GssToken.BLOCK_LENGTH / 2; i++) {

			array[i + offset] = (byte) (x & 0xff);
			x = x >>> 8;
		}
	}

	/**
	 * Reads the first four bytes of a byte-array into an Integer value in little endian order.
	 */

	static int readIntLE(byte[] array) {
		
		int value = 0;
		for (int i = GssToken.BLOCK_LENGTH / 2; --i >= 0;) {
		
			value = value << 8 | array[i] & 0xff;
		}
		
		return value;
	}

	/**
	 * Reads the first len bytes (at most four) of a byte-array into an Integer value
	 * in little endian order; returns 0 for a negative len.
	 */

	static int readIntLength(byte[] array, int len) {
		
		int length;
		if (len > GssToken.FOUR_INT) {
		
			length = GssToken.FOUR_INT;
		} else if	(len < 0) {
			return 0;
		}else {
			length = len ;
		}
		
		int value = 0;
		for (int i = length; --i >= 0;) {
		
			value = value << 8 | array[i] & 0xff;
		}
		
		return value;
	}

	/**
	 * Converts a byte array to DES key.
	 * 
	 * @param keyBytes  byte array containing DES key 
	 * @return a DES key.
	 */
	static SecretKey toDesKey(byte[] keyBytes) throws GSSException {

		SecretKey secretKey = null;
		try {

			// Generate a DES key
			SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(
				strings[GssToken.CODE_2]);
			DESKeySpec keySpec = new DESKeySpec(keyBytes);
			secretKey = keyFactory.generateSecret(keySpec);

		} catch (Exception e) {

			I18NException.throwGSSException(
				GSSException.FAILURE,
				0,
				strings[GssToken.CODE_3],
				new String[] {e.toString()});
		}

		return secretKey;
	}

	/**
	 * Converts a byte array to AES key. 
	 * @param keyBytes  byte array containing AES key 
	 * @return a AES key.
	 */
	static SecretKey toAesKey(byte[] keyBytes) throws GSSException { 
		SecretKey secretKey = null;
		try {

			// Generate a AES key
			SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(
				strings[GssToken.CODE_4]);
			AESKeySpec keySpec = new AESKeySpec(keyBytes);
        
			secretKey = keyFactory.generateSecret(keySpec);

		} catch (Exception e) {

			I18NException.throwGSSException(
				GSSException.FAILURE,
				0,
				strings[GssToken.CODE_5],
				new String[] {e.toString()});
		}
		return secretKey;
	}

	/**
  	* Write four bytes of integer x in big endian order.
  	*
  	* @param x        a 32-bit integer.
  	* @param array    a byte array whose first four bytes will be set.
  	*/

	static void writeIntBE4( int x, byte array[] ) {

		if ( array == null ) {

			I18NException.throwIllegalArgumentException(strings[GssToken.CODE_1]);
		}

		if ( array.length < 4 ) {

			I18NException.throwIllegalArgumentException(
				strings[GssToken.CODE_0], new Integer[] {new Integer(4)});
		}

		array[0] = (byte) ((x >>> 24) & 0xff);
		array[1] = (byte) ((x >>> 16) & 0xff);
		array[2] = (byte) ((x >>> 8) & 0xff);
		array[3] = (byte) ((x >>> 0) & 0xff);
		
	}

	/**
  	* Read 4 bytes of byte[] to int in big endian order
  	*
  	* @param array  a byte array whose first four bytes will be read.
  	*/

	static int readIntBE( byte array[] ) {

		if ( array == null ) {

			I18NException.throwIllegalArgumentException(strings[GssToken.CODE_6]);
		}

		/* Verify we have at least 4 bytes to read */

		if ( array.length < 4 ) {

			I18NException.throwIllegalArgumentException(
				strings[GssToken.CODE_7], new Integer[] {new Integer(4)});
		}

		int value = (array[0] & 0xff) << 24;
		value |= (array[1] & 0xff) << 16;
		value |= (array[2] & 0xff) << 8;
		value |= (array[3] & 0xff) << 0;

		return value;
	}

	/**
		* Converts an integer to a byte array.
		*
		* @param i        an integer
	
		* @return  4 bytes.
	 */
	static byte[] intToBytes(int i) {

		return intToBytesLen(i, FOUR_INT);
	}

	/**
	 * Converts an integer to a byte array of length n, least significant byte first.
	 * A length above four or below zero is taken as four; a length of zero gives null.
	 *
	 * @param x        an integer
	 * @param n        length to return
	 *
	 * @return  n bytes.
	 */
	static byte[] intToBytesLen( int x, int n ) {
		if (n>FOUR_INT || n<0) {
			n = FOUR_INT;
		}
		
		if (n==0) {
			return null;
		}
		
		byte a[] = new byte[n];
		for (int i = 0; i < n; i++) {
			a[i] = (byte) (x&0xff);
			x = x >>> 8;
		}
		return a;
	}

	private static final String strings[];

	static {

		// encoded strings, decoded by XOR with a rotating key
		String encodedStrings[] = new String[] {
			"", "", "", "", "", "",
			"", "", "", "", "", ""};
		String stringArray[] = new String[encodedStrings.length];
		final int NUM_ROTORS = 5;
		final char ROTORS[] = new char[] {'6', 'V', ')', '\u0004', '\u000f'};

		for (int index = 0; index < encodedStrings.length; index++) {

			char chars[] = encodedStrings[index].toCharArray();
			for (int i = 0; i < chars.length; i++) {

				chars[i] = (char) (chars[i] ^ ROTORS[i % NUM_ROTORS]);
			}
			stringArray[index] = new String(chars).intern();
		}
		strings = stringArray;
	}

	private static final int CODE_0 = 0;
	private static final int CODE_1 = 1;
	private static final int CODE_2 = 2;
	private static final int CODE_3 = 3;
	private static final int CODE_4 = 4;
	private static final int CODE_5 = 5;
	private static final int CODE_6 = 6;
	private static final int CODE_7 = 7;
	private static final int CODE_8 = 8;
	private static final int CODE_9 = 9;
	private static final int CODE_10 = 10;
	private static final int CODE_11 = 11;
}
