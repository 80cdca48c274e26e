/*
 * Builds and parses message-protection tokens, with tokenType selecting the role: 1 wraps a
 * cleartext message, 2 unwraps a received token, and 3 carries the recovered payload. wrap() forms
 * a 16-byte header from buildHeader() plus the encoded sequence number. It then emits either the
 * message and a checksum over header and message, or one encrypted blob of message followed by
 * header. decryptToken() reverses this after parseToken(), checking the checksum or decrypting,
 * and returns a new type-3 token. When flags are supplied, they overwrite the privacy setting of
 * the caller's MessageProp, and the confidential field follows it.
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

class WrapToken3 extends Krb5Token3 {

	// block length
	static final int BLOCK_LENGTH = 16;
	/**
	 * Bytes dropped from the end of decrypted data, matching the BLOCK_LENGTH header that wrap()
	 * appends to the plaintext before encrypting.
	 */
	private final static int PAD_LENGTH = 16;
	private Debug debug = new Debug();

	/**
	 * Holds exactly tokenLength bytes starting at offset; the constructor guarantees offset ends
	 * up 0.
	 */
	private byte[] token; // cleartext token when wrapping
	private int offset, tokenLength;
	private boolean confidential = false;
	private byte[] payload;

	/**
	 * A slice that does not span the whole array is copied out: a 20-byte array with offset 4 and
	 * len 10 becomes a new 10-byte array with offset 0. If fewer than len bytes remain after
	 * offset, a FAILURE GSSException is thrown instead.
	 */
	WrapToken3(int tokenType, byte[] tokenBytes, int offset, int len,
			MessageProp msgProp, int seqNumber, boolean isInitiator, EncryptionKey key,
			byte[] flags) throws GSSException {
		super(tokenType, flags, msgProp, seqNumber, isInitiator, key);
		if (tokenBytes == null) {
			I18NException.throwGSSException(GSSException.FAILURE, 0,
					STRINGS[0]);
		}
		token = tokenBytes;
		this.offset = offset;
		tokenLength = len;
		confidential = msgProp.getPrivacy();

		// We need to create a token whose size matches to the payload size.
		if ((offset != 0) || (tokenBytes.length - offset != len)) {
			// Check my assumption.
			if (tokenBytes.length - offset < len)
				I18NException
						.throwGSSException(GSSException.FAILURE, 0,
								STRINGS[1],
								new Integer[] { new Integer(tokenBytes.length),
										new Integer(offset), new Integer(len) });
			token = new byte[len];
			System.arraycopy(tokenBytes, offset, token, 0, len);
			this.offset = 0;
		}

		// Type 3 keeps its own copy as the payload returned by getPayload().
		if (tokenType == 3) {
			// Save a copy of the payload data of an unwrapped message.
			payload = new byte[tokenLength];
			System.arraycopy(token, this.offset, payload, 0, tokenLength);
		}
		// Use the confidentiality flags specified in the token.
		if (flags != null) {
			this.tokenFlags = flags;
			// Privacy is turned on only when every bit of TWO_BYTE_ARRAY[0] is set in the first
			// flag byte.
			int wFlag = (flags[0] & TWO_BYTE_ARRAY[0]);
			if (wFlag == TWO_BYTE_ARRAY[0])
				msgProp.setPrivacy(true);
			else
				msgProp.setPrivacy(false);
		}
		// Read again because the flags above may have changed the privacy setting.
		confidential = msgProp.getPrivacy();
	}

	/**
	 * Sets up only the header state and flag-driven privacy, holding no message bytes.
	 */
	protected WrapToken3(int tokenType, byte[] flags, MessageProp msgProp,
			int seqNumber, boolean isInitiator, EncryptionKey key) throws GSSException {
		super(tokenType, flags, msgProp, seqNumber, isInitiator, key);
		if (flags != null) {
			this.tokenFlags = flags;
			int wFlag = (flags[0] & TWO_BYTE_ARRAY[0]);
			if (wFlag == TWO_BYTE_ARRAY[0])
				msgProp.setPrivacy(true);
			else
				msgProp.setPrivacy(false);
		}
		confidential = msgProp.getPrivacy();
	}

	@Override
	byte[] getPayload() throws GSSException {
		if (tokenType == 3)
				return payload;
		else {
			I18NException.throwGSSException(GSSException.FAILURE, 0,
					STRINGS[16], new Integer[] { new Integer(tokenType) });
		}
		return null;
	}

	@Override
	byte[] wrap() throws GSSException {
		// Only a type-1 token can be wrapped.
		if (tokenType != 1) {
			I18NException.throwGSSException(GSSException.FAILURE, 0,
					STRINGS[13], new Integer[] { new Integer(tokenType) });
		}
		byte[] tokenBytes = null;
		byte[] checksum = null;
		byte[] encData = null;
		int keyUsage = 0;

		try {
			if (debug.on(Debug.OPTS_CAT_MARSHAL)) { // verbose
				debug.out(Debug.OPTS_CAT_MARSHAL, STRINGS[15] + tokenLength + STRINGS[11]
						+ offset + STRINGS[14]);
				debug.out(Debug.OPTS_CAT_MARSHAL, token);
			}

			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			byte[] headerStart = buildHeader(); // generate header
			Krb5TokenCrypto crypto = new Krb5TokenCrypto();

			// The sequence number is encoded with the direction and key, then placed directly
			// after the header start.
			byte[] seqNumBytes = crypto.encodeSeqNumber(seqNumber, isInitiator, key);
			debug.out(Debug.OPTS_CAT_UNMARSHAL, STRINGS[10]);
			debug.out(Debug.OPTS_CAT_UNMARSHAL, seqNumBytes);

			byte[] header = new byte[BLOCK_LENGTH];
			// Copy the header start followed by the sequence number into one block
			System.arraycopy(headerStart, 0, header, 0, headerStart.length);
			System.arraycopy(seqNumBytes, 0, header, headerStart.length,
					seqNumBytes.length);

			// key usage
			if( isInitiator ) {
				keyUsage = 24;
			} else {
				keyUsage = 22;
			}

			if (!confidential) {
				if (debug.on(Debug.OPTS_CAT_MARSHAL))
					debug.out(Debug.OPTS_CAT_MARSHAL, STRINGS[6]);
				checksum = computeChecksum(header,token,offset,tokenLength,keyUsage,key);
                // Bytes 4 and 5 receive the checksum length big-endian, so 12 gives 0x00 0x0C.
                // This is done after computeChecksum() has been passed the header.
                header[4] = (byte) (checksum.length >>> 8);
                header[5] = (byte) (checksum.length);
			} else {
				if (debug.on(Debug.OPTS_CAT_MARSHAL))
					debug.out(Debug.OPTS_CAT_MARSHAL, STRINGS[3]);
				// The plaintext comes first and the header copy last, so a 10-byte message gives a
				// 26-byte buffer, and decryption can strip the header by dropping the trailing
				// PAD_LENGTH bytes.
				byte[] encBuf = new byte[tokenLength + header.length];
				System.arraycopy(token, offset, encBuf, 0, tokenLength);
				System.arraycopy(header, 0, encBuf, tokenLength, header.length);
				encData = new EncryptedData(key, encBuf,null, keyUsage).getBytes();
				
			}

			// build cipher header
			bos.write(header);
			// The output is the header, then either message plus checksum or the encrypted blob
			// alone.
			if (encData == null) {
				bos.write(token);
				bos.write(checksum);
			} else {
				bos.write(encData);
			}
			if (debug.on(Debug.OPTS_CAT_MARSHAL)) {
				debug.out(Debug.OPTS_CAT_MARSHAL, STRINGS[4]);
				debug.out(Debug.OPTS_CAT_MARSHAL, header);

				debug.out(Debug.OPTS_CAT_MARSHAL, STRINGS[9]);
				debug.out(Debug.OPTS_CAT_MARSHAL, checksum);

				debug.out(Debug.OPTS_CAT_MARSHAL, STRINGS[12]);
				debug.out(Debug.OPTS_CAT_MARSHAL, ((encData != null) ? encData : token));
				debug.out(Debug.OPTS_CAT_MARSHAL, STRINGS[2]);
				debug.out(Debug.OPTS_CAT_MARSHAL, STRINGS[5] + keyUsage);
			}

			// return final array
			tokenBytes = bos.toByteArray();
		} catch (GSSException gsse) {
			// GSSExceptions pass through unchanged, and KrbException keeps its Kerberos return
			// code in the FAILURE it is turned into.
			throw gsse;
		} catch (KrbException kfe) {
			I18NException.throwGSSException(
					GSSException.FAILURE, kfe.returnCode(), STRINGS[7],
					new String[] { kfe.toString() });
		} catch (Exception e) {
			I18NException.throwGSSException(
					GSSException.FAILURE, 0, STRINGS[8],
					new String[] { e.toString() });
		}
		return tokenBytes;
	}

	@Override
	GssToken unwrap() throws GSSException {
		if (tokenType != 2)
			I18NException.throwGSSException(GSSException.FAILURE, 0,
					STRINGS[34], new Integer[] { new Integer(tokenType) });
		if (debug.on(Debug.OPTS_CAT_UNMARSHAL)) {
			debug.out(Debug.OPTS_CAT_UNMARSHAL, STRINGS[33]);
			debug.out(Debug.OPTS_CAT_UNMARSHAL, token);
		}
		return decryptToken(token);
	}

	/**
	 * The parsed private flag decides between checksum verification and decryption. Either path
	 * yields plainData, which is wrapped in a type-3 token together with the decoded sequence
	 * number and the original flags.
	 */
	protected GssToken decryptToken(byte[] token) throws GSSException {
		try {
			ParsedToken2 parsed = parseToken(token);
			debug.out(Debug.OPTS_CAT_UNMARSHAL, STRINGS[20]);
			byte[] plainData = null;
			byte[] flags = parsed.getFlags();
			byte[] data = parsed.getData();
			// key usage
			int keyUsage = (isInitiator ? 22 : 24);

			// did we encrypt before making the checksum
			confidential = parsed.isPrivate();
			if (!confidential) {
				if (debug.on(Debug.OPTS_CAT_UNMARSHAL)) // verbose
					debug.out(Debug.OPTS_CAT_UNMARSHAL, STRINGS[23]);

				// the trailing 12 bytes hold the checksum
				int len = data.length - 12;
				plainData = new byte[len];
				System.arraycopy(data, 0, plainData, 0, len);
				byte[] checksum = new byte[12];
				System.arraycopy(data, len, checksum, 0, 12);
				byte[] expectedChecksum = computeChecksum(parsed.getHeader(), plainData, 0, plainData.length, keyUsage, key);
 
				if (debug.on(Debug.OPTS_CAT_UNMARSHAL)) {
					debug.out(Debug.OPTS_CAT_UNMARSHAL, STRINGS[25] + Thread.currentThread().getName() + STRINGS[32]);
					debug.out(Debug.OPTS_CAT_UNMARSHAL, STRINGS[21]);
					debug.out(Debug.OPTS_CAT_UNMARSHAL,parsed.getHeader());
					debug.out(Debug.OPTS_CAT_UNMARSHAL, STRINGS[26]);
					debug.out(Debug.OPTS_CAT_UNMARSHAL, plainData);
					debug.out(Debug.OPTS_CAT_UNMARSHAL, STRINGS[31]);
					debug.out(Debug.OPTS_CAT_UNMARSHAL, expectedChecksum);
					debug.out(Debug.OPTS_CAT_UNMARSHAL, STRINGS[17] + offset + STRINGS[18] + tokenLength);
					debug.out(Debug.OPTS_CAT_UNMARSHAL, STRINGS[28]);
					debug.out(Debug.OPTS_CAT_UNMARSHAL, STRINGS[27] + keyUsage);
				}
				
				
				// A length mismatch against the header's declared checksum length fails as BAD_MIC
				// before the bytes are compared.
				if(parsed.getChecksumLength() != expectedChecksum.length) {
					I18NException.throwGSSException(GSSException.BAD_MIC, 0, STRINGS[30]);
				} else if (!Arrays.equals(expectedChecksum, checksum)) {
					if (debug.on(Debug.OPTS_CAT_UNMARSHAL)) { // verbose
						debug.out(Debug.OPTS_CAT_UNMARSHAL, STRINGS[22]);
						debug.out(Debug.OPTS_CAT_UNMARSHAL, checksum);
						debug.out(Debug.OPTS_CAT_UNMARSHAL, expectedChecksum);
					}

					I18NException.throwGSSException(GSSException.BAD_MIC,
							0, STRINGS[19]);
				}

			} else {
				// The whole body is decrypted with the receiver-side key usage, and the trailing
				// PAD_LENGTH bytes are then dropped.
				Decryptor crypto = new Decryptor();
				crypto.decrypt(data, key.getBytes(), null, keyUsage);
				byte[] decryptedData = crypto.decryptedData(null);
				// chop off 'header' data
				plainData = new byte[decryptedData.length - PAD_LENGTH];
				System.arraycopy(decryptedData, 0, plainData, 0, plainData.length);
			}

			if (debug.on())
				debug.out(Debug.OPTS_CAT_UNMARSHAL, STRINGS[29]);

			// passed check so create new token with data
			int seqNumber = (new Krb5TokenCrypto()).decodeSeqNumber(parsed.getSeqNumber(),isInitiator, key);
			MessageProp newMsgProp = new MessageProp(confidential);
			return (new WrapToken3(3, plainData, 0, plainData.length,
					newMsgProp, seqNumber, isInitiator, key, flags));

		} catch (GSSException gsse) {
			// no other handler to catch it
			throw gsse;
		} catch (Exception e) {
			I18NException.throwGSSException(GSSException.FAILURE, 0,
					STRINGS[24], new String[] { e.toString() });
		}
		return null;
	}

	/**
	 * Message table used for the debug output and GSSException texts.
	 */
	private static final String[] STRINGS;

	static {
		String[] encoded = { "", "", "", "", "", "", "", "", "", "", "", "",
				"", "", "", "", "", "", "", "", "", "", "", "", "", "", "",
				"", "", "", "", "", "", "", "" };
		// Each character is XORed with one of five masks chosen by its index modulo 5, and each
		// result is interned before the array is published as STRINGS.
		for (int n = 0; n < encoded.length; n++) {
			char[] chars = encoded[n].toCharArray();
			for (int i = 0; i < chars.length; i++) {
				int mask;
				switch (i % 5) {
				case 0:
					mask = 30;
					break;
				case 1:
					mask = 112;
					break;
				case 2:
					mask = 64;
					break;
				case 3:
					mask = 15;
					break;
				default:
					mask = 29;
					break;
				}
				chars[i] = (char) (chars[i] ^ mask);
			}
			encoded[n] = new String(chars).intern();
		}
		STRINGS = encoded;
	}
}
