/*
 * Converts a krb5 GSS token's sequence number to its eight-byte wire form and back. For etypes 17
 * and 18, encodeSeqNumber and decodeSeqNumber use a plain big endian eight-byte field.
 * encryptSeqNumber and decryptSeqNumber use a different layout: a four-byte little endian number
 * followed by four filler bytes that mark the sender's role. They run this through DES3 for etype
 * 16 and DES CBC for any etype other than 16, 17 and 18, with the token checksum as IV; for 17 and
 * 18 the bytes pass through unchanged. Message texts are looked up in the strings table built by
 * the static block.
 */
package com.ibm.security.jgss.mech.krb5;

import com.ibm.misc.HexDumpEncoder;
import com.ibm.security.jgss.Debug;
import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.krb5.EncryptionKey;
import com.ibm.security.krb5.internal.crypto.Des3EType;

import java.nio.ByteBuffer;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;

import org.ietf.jgss.GSSException;

/**
 * Crypto operations on the sequence number and checksum of krb5 GSS tokens.
 */

class Krb5TokenCrypto {

  /**
   * Per-instance logger for the marshal and unmarshal traces below.
   */
  private Debug debug = new Debug();

  private HexDumpEncoder hexEncoder = new HexDumpEncoder();

	/**
  	 * Writes the given value into an 8 byte array in big endian order,
  	 * as RFC 4121's sequence number field wants.
  	 * The result is only logged for etypes 17 and 18.
  	 */

	byte[] encodeSeqNumber(int sequenceNumber, boolean isInitiator, EncryptionKey key)
		throws GSSException {
			
		byte[] retVal = new byte[GssToken.CHECKSUM_LENGTH];
		// The mask makes the int unsigned before widening, so a negative number does not fill the
		// high bytes: -1 gives 00 00 00 00 FF FF FF FF, and 5 gives seven zero bytes then 05.
		ByteBuffer.wrap(retVal).putLong(sequenceNumber & 0xFFFFFFFFL);

		int type = key.getEType();
		if (type == 17 || type == 18) {
			
			debug.out(Debug.OPTS_CAT_MARSHAL, 
				strings[Krb5TokenCrypto.CODE_0] + hexEncoder.encode(retVal));
		}

		return retVal;
	}

	/**
  	 * Encrypts the sequence number using the session key,
  	 * with the checksum as IV.
  	 */

	byte[] encryptSeqNumber(
		int sequenceNumber, boolean isInitiator, byte[] checksum, EncryptionKey key)
		throws GSSException {
		try {
			byte[] seqNumBytes = new byte[GssToken.FOUR_INT + GssToken.FOUR_INT];
			// Little endian in the first four bytes: 0x01020304 becomes 04 03 02 01.
			GssToken.writeIntLE(sequenceNumber, seqNumBytes, GssToken.ZERO_INT);

			byte fill;
			if (isInitiator) {

				/* the initiator sends 0s */

				fill = GssToken.ZERO_BYTE;
			} else {

				/* the acceptor sends ffs */

				fill = GssToken.MINUS_ONE_BYTE;
			}
			// Fills bytes 4 to 7, so an initiator's 0x01020304 becomes 04 03 02 01 00 00 00 00 and
			// an acceptor's becomes 04 03 02 01 FF FF FF FF.
			for (int i = GssToken.FOUR_INT; i < seqNumBytes.length; i++) {
				seqNumBytes[i] = fill;
			}

			debug.out(Debug.OPTS_CAT_MARSHAL, strings[Krb5TokenCrypto.CODE_1] + sequenceNumber);
			debug.out(Debug.OPTS_CAT_MARSHAL, seqNumBytes);

			/* encrypt using DES3 or DESCBC- with iv == checksum */

			byte[] retVal = null;
			if (key.getEType() == 16) {

				retVal = des3Encrypt(seqNumBytes, key.getBytes(), checksum, Cipher.ENCRYPT_MODE);

			}
			else {

				if (!(key.getEType() == 17 
					|| key.getEType() == 18)) {
				
					/* DES CBC */

					Cipher cipher = Cipher.getInstance(strings[Krb5TokenCrypto.CODE_2]);
					// Only the first eight bytes of the checksum form the IV, so the checksum must
					// be at least that long.
					IvParameterSpec ivps = new IvParameterSpec(
						checksum, GssToken.ZERO_INT, GssToken.BLOCK_LENGTH);

					cipher.init(
						Cipher.ENCRYPT_MODE, 
						GssToken.toDesKey(key.getBytes()),
						ivps,
						new SecureRandom());

					retVal = cipher.doFinal(seqNumBytes);

				} else { // etype 17 or 18: sequence number is left as is

					retVal = seqNumBytes;
				}
			}

			// The wire field is exactly one eight-byte block, so any cipher output of another
			// length is rejected.
			if (retVal.length != GssToken.BLOCK_LENGTH) {

				I18NException.throwGSSException(
					GSSException.FAILURE,
					0,
					strings[Krb5TokenCrypto.CODE_3],
					new Integer[] {
						new Integer(retVal.length),
						new Integer(GssToken.BLOCK_LENGTH)});
			}

			debug.out(Debug.OPTS_CAT_MARSHAL,
				strings[Krb5TokenCrypto.CODE_4] + hexEncoder.encode(retVal));

			return retVal;

		} catch (Exception ex) {
			// Every exception lands here, including the GSSException from the length check above,
			// so callers see only this FAILURE code.
			I18NException.throwGSSException(
				GSSException.FAILURE,
				0,
				strings[Krb5TokenCrypto.CODE_5],
				new String[] {ex.toString()});
		}

		// Reached only if the helper above returns without throwing.
		return null;

	}

	/**
  	 * Decrypts the sequence number using the session key, with the
	 * checksum as IV, and checks its filler bytes.
  	 */

	int decryptSeqNumber(
		byte[] encSeqNumBytes, boolean isInitiator, byte[] checkSum, EncryptionKey key)
		throws GSSException {
		try {

			// Works on a copy, so the caller's token bytes are not the ones handed to the cipher.
			byte[] encryptedSequenceNumberCopy = new byte[encSeqNumBytes.length];
			System.arraycopy(
				encSeqNumBytes,
				0,
				encryptedSequenceNumberCopy,
				0,
				encSeqNumBytes.length);

			byte[] plainSeqNum = null;
			if (key.getEType() == 16) {

				/* DES3 with iv == checksum */

				plainSeqNum = des3Encrypt(
					encryptedSequenceNumberCopy,
					key.getBytes(),
					checkSum,
					Cipher.DECRYPT_MODE);
				
			} else {

				if (!(key.getEType() == 17
					|| key.getEType() == 18)) {
				
					/* DES CBC with iv == checksum */

					Cipher cipher = Cipher.getInstance(strings[Krb5TokenCrypto.CODE_15]);

					IvParameterSpec ivps = new IvParameterSpec(
						checkSum, GssToken.ZERO_INT, GssToken.BLOCK_LENGTH);
			
					cipher.init(Cipher.DECRYPT_MODE,
						GssToken.toDesKey(key.getBytes()),
						ivps,
						new SecureRandom());

					plainSeqNum = cipher.doFinal(encryptedSequenceNumberCopy);

				} else { // etype 17 or 18: sequence number is left as is

					plainSeqNum = encryptedSequenceNumberCopy;
				}
			}

			if (plainSeqNum.length != GssToken.BLOCK_LENGTH) {

                		I18NException.throwGSSException(
                		    GSSException.FAILURE,
                			0,
                    			strings[Krb5TokenCrypto.CODE_13],
                    			new Integer[] {
                			   new Integer(plainSeqNum.length),
                        		   new Integer(GssToken.BLOCK_LENGTH)});
            		}

			debug.out(Debug.OPTS_CAT_UNMARSHAL, strings[Krb5TokenCrypto.CODE_14] + hexEncoder.encode(plainSeqNum));

			/* check filler - bytes 5, 6 and 7 must equal the expected fill */

			byte fill;
			// The roles are mirrored from encryptSeqNumber: each side expects the filler the other
			// side wrote.
			if (isInitiator) {

				/* the initiator expects the acceptor's ffs */

				fill = GssToken.MINUS_ONE_BYTE;
			} else {

				/* the acceptor expects the initiator's 00s */
		
				fill = GssToken.ZERO_BYTE;
			}
			// Checks indices 4 to 6; a mismatch means the token was not made with this key and
			// checksum, or was sent by the wrong role, and is reported as BAD_MIC.
			for (int i = GssToken.FOUR_INT; i <= GssToken.SIX_INT; i++) {
		
				if (plainSeqNum[i] != fill) {
				
					I18NException.throwGSSException(
                    				GSSException.BAD_MIC,
                    				0,
                    				strings[Krb5TokenCrypto.CODE_12]);
				}
			}
			
			// Reads the little endian number back from bytes 0 to 3: 04 03 02 01 gives 0x01020304.
			int retVal = GssToken.readIntLE(plainSeqNum);

			debug.out(Debug.OPTS_CAT_UNMARSHAL, strings[Krb5TokenCrypto.CODE_11] + retVal);

			return retVal;

		} catch (GSSException gsse) {

			// Rethrown as is so the BAD_MIC above is not turned into a generic FAILURE.
			throw gsse;

		} catch (Exception ex) {

			I18NException.throwGSSException(
				GSSException.FAILURE,
				0,
				strings[Krb5TokenCrypto.CODE_10],
				new String[] {ex.toString()});
		}

		return -1;
	}

	/**
  	 * Reads the sequence number, 8 bytes, as a big endian integer.
  	 * Only etypes 17 and 18 are handled.
	 */

	int decodeSeqNumber(byte[] seqNumBytes, boolean isInitiator, EncryptionKey key)
		throws GSSException {
			
		try {
			byte[] seqNumBytesCopy = new byte[seqNumBytes.length];
			// A copy of the input, passed through unchanged for etypes 17 and 18.
			System.arraycopy(seqNumBytes, 0, seqNumBytesCopy, 0, seqNumBytes.length);

			byte[] plainSeqNum = null;

			if (key.getEType() == 17 || 
				key.getEType() == 18) {

				plainSeqNum = seqNumBytesCopy;				
			}

			if (plainSeqNum.length != GssToken.BLOCK_LENGTH) {

				I18NException.throwGSSException(
					GSSException.FAILURE,
					0,
					strings[Krb5TokenCrypto.CODE_6],
					new Integer[] {
						new Integer(plainSeqNum.length),
						new Integer(GssToken.BLOCK_LENGTH)});
			}

			debug.out(Debug.OPTS_CAT_UNMARSHAL, strings[Krb5TokenCrypto.CODE_7]
					+ hexEncoder.encode(plainSeqNum));

			// The cast keeps the low 32 bits, which undoes encodeSeqNumber: 00 00 00 00 FF FF FF
			// FF gives -1.
			int retVal = (int) ByteBuffer.wrap(plainSeqNum).getLong();

			debug.out(Debug.OPTS_CAT_UNMARSHAL, strings[Krb5TokenCrypto.CODE_8] + retVal);
				
			return retVal;

		} catch (Exception ex) {

			// Every exception from the steps above, including the GSSException from the length
			// check, is reported as this FAILURE code.
			I18NException.throwGSSException(
				GSSException.FAILURE,
				0,
				strings[Krb5TokenCrypto.CODE_9],
				new String[] {ex.toString()});
		}			

		return -1;
	}

	/**
	 * Shared by encrypt and decrypt; opmode chooses the direction and initVector is the token
	 * checksum.
	 */
	private byte[] des3Encrypt(
		byte[] cleartext,
		byte[] keymaster,
		byte[] initVector,
		int opmode) throws Exception {
			
		if (initVector.length < GssToken.BLOCK_LENGTH) {

			I18NException.throwGSSException(
				GSSException.FAILURE,
				0,
				strings[Krb5TokenCrypto.CODE_16],
				new Integer[] {
					new Integer(initVector.length),
					new Integer(GssToken.BLOCK_LENGTH)});
		}

		/* the first 8 bytes of the init vector are used as IV */

		byte ivecCopy[] = new byte[8];
		// A longer checksum is allowed; only its first block is used as the IV.
		System.arraycopy(initVector, 0, ivecCopy, 0, ivecCopy.length);

		return Des3EType.des3encrypt(cleartext, ivecCopy, keymaster, opmode);
	}

	private static final String strings[];

	static {

		// encoded strings, decoded by XOR with a rotating key
		String encodedStrings[] = new String[] {
			"", "", "", "", "", "", "", "", "",
			"", "", "", "", "", "", "", ""};
		String stringArray[] = new String[encodedStrings.length];
		final int NUM_ROTORS = 5;
		// Each character at position i is XORed with ROTORS[i % 5], and the result is interned;
		// the CODE_n constants index the resulting array.
		final char ROTORS[] = new char[] {'\u0018', ',', 's', '\u0015', 'g'};

		for (int index = 0; index < encodedStrings.length; index++) {

			char chars[] = encodedStrings[index].toCharArray();
			for (int i = 0; i < chars.length; i++) {

				chars[i] = (char) (chars[i] ^ ROTORS[i % NUM_ROTORS]);
			}
			stringArray[index] = new String(chars).intern();
		}
		strings = stringArray;
	}

	/**
	 * Each constant names a slot in strings.
	 */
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
	private static final int CODE_12 = 12;
	private static final int CODE_13 = 13;
	private static final int CODE_14 = 14;
	private static final int CODE_15 = 15;
	private static final int CODE_16 = 16;
}
