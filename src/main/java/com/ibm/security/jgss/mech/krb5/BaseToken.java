package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.jgss.Debug;
import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.krb5.EncryptedData;
import com.ibm.security.krb5.EncryptionKey;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Arrays;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.MessageProp;

/**
 * BaseToken is the base class of the wrap tokens. It builds the
 * 8-byte token header and parses received tokens.
 *
 * The header is laid out as follows:
 *
 * 2				token identifier, fixed value {2, 1}
 * 2				checksum header of the token algorithm
 * 2				confidential checksum header, or {0xFF, 0xFF} without privacy
 * 2				filler, fixed value {0xFF, 0xFF}
 */
abstract class BaseToken extends GssToken {
	private static Debug log = new Debug();
	protected static final byte[] tokenId = {0x02, 0x01};
	protected static final byte[] filler  = {(byte)0xff, (byte)0xff};
	protected static final byte[] noPrivacyChecksum 
			= {(byte)0xff, (byte)0xff};

	protected int wrapType;
	protected int mode = 0;

	protected CryptoSuite tokenAlgorithm = null;
	protected MessageProp messageProp = null;

	protected boolean confidential = true;

	protected EncryptionKey encryptionKey = null;
	protected byte[] buffer = null;
	

	/**
	 * Constructor
	 * 
	 * @param wrapType
	 * @param prop
	 * @param mode
	 * @param confidential
	 * @param key
	 * @param tokenAlgorithm
	 * @throws GSSException
	 */
	protected BaseToken(int	wrapType, MessageProp prop, int mode, boolean confidential, EncryptionKey key, 
			CryptoSuite	tokenAlgorithm) throws GSSException{

		if (wrapType != 1 
				&& wrapType != 2 
				&& wrapType != 3) {
			I18NException.throwGSSException(GSSException.FAILURE, 0, messages[8], new Integer[]{new Integer(wrapType)});
		} else {
			this.wrapType = wrapType;
		}
		if (prop == null) {
			I18NException.throwGSSException(GSSException.BAD_QOP, 0, messages[10]);
		}
		if (tokenAlgorithm == null) {
			I18NException.throwGSSException(GSSException.BAD_QOP, 0, messages[7]);
		}
		if (key == null) {
			I18NException.throwGSSException(GSSException.FAILURE, 0, messages[9]);
		}

		this.messageProp = prop;
		this.tokenAlgorithm = tokenAlgorithm;
		this.mode = mode;
		this.confidential = confidential;
		this.encryptionKey = key;
	}

	/**
	 * BaseToken() => new BaseToken.
	 */
	protected BaseToken() {
	}

	/**
	 * Factory method to generate a wrap token.
	 * 
	 * @param wrapType
	 * @param msg
	 * @param offset
	 * @param length
	 * @param prop
	 * @param mode
	 * @param confidential
	 * @param key
	 * @return wrap token
	 * @throws GSSException
	 */	
	static BaseToken newArrayToken(int wrapType, byte msg[], int offset,
			int length, MessageProp prop, int mode, 
			boolean confidential, EncryptionKey key) 
	throws GSSException {
		CryptoSuite	algorithm = algorithmFromProp(prop, key); 
		switch(algorithm.getAlgorithmType()){
		    case 6:
		    case 8:
		    case 9:
			    return new DefaultWrapToken(wrapType, msg, offset, length, prop, mode, confidential, key, algorithm);	
		    case 7:
			    return new WrapToken2(wrapType, msg, offset, length, prop, mode, confidential, key, algorithm);
		    default:
			    I18NException.throwGSSException(GSSException.BAD_QOP, 0, messages[12],
					new Integer[] {new Integer(algorithm.getAlgorithmType())});
		}

		return null;
	}

	/**
	 * Factory method to generate a wrap token.
	 * 
	 * @param wrapType
	 * @param in
	 * @param prop
	 * @param mode
	 * @param confidential
	 * @param key
	 * @return wrap token
	 * @throws GSSException
	 */	
	static BaseToken newStreamToken(int wrapType, InputStream in,
			MessageProp prop, int mode,
			boolean confidential, EncryptionKey key) 
	throws GSSException {
		CryptoSuite	algorithm = algorithmFromProp(prop, key); 
		switch(algorithm.getAlgorithmType()){
		    case 6:
		    case 8:
		    case 9:
			    return new DefaultWrapTokenStream(wrapType, in, prop, mode, confidential, key, algorithm);	
		    case 7:
			    return new StreamWrapToken2(wrapType, in, prop, mode, confidential, key, algorithm);
		    default:
			    I18NException.throwGSSException(GSSException.BAD_QOP, 0, messages[5],
					new Integer[] {new Integer(algorithm.getAlgorithmType())});
		}

		return null;
	}

	/**
	 * Select the token algorithm from the QOP value. For QOP 0 and 9
	 * the algorithm is decided by the encryption type of the session key.
	 * 
	 * @param wrapType		QOP value
	 * @param key			session key
	 * @return CryptoSuite
	 * @throws GSSException
	 */
	static CryptoSuite selectAlgorithm(int wrapType, EncryptionKey key)
	throws GSSException {
		CryptoSuite tokenAlgorithm = null;
		int algorithmType = 0;
		if (wrapType == 0) {
			if (key == null) {
				I18NException.throwGSSException(GSSException.FAILURE, 0, messages[4]);
			} 
			int eType = key.getEType();	    		
			if (eType == 16) {
				algorithmType = 5;
				wrapType = 8;
			} else if (EncryptedData.isRc4HMacEncType(eType)) {
				// RC4 encryption type
				algorithmType = 4;
				wrapType = 7;
			} else {
				algorithmType = 2;
				wrapType = 6;
			} 
			tokenAlgorithm = new CryptoSuite(algorithmType, wrapType); 
			log.out(Debug.OPTS_CAT_MARSHAL, messages[1]+tokenAlgorithm + messages[3] + eType);    		
		} else {
			if (wrapType == 8) {
				algorithmType = 5;
			} else if (wrapType == 6) {
				algorithmType = 2;
			} else if (wrapType == 7) {
				algorithmType = 4;
			} else if (wrapType == 9) {
				int eType = key.getEType();	    		
				if (eType == 16) {
					algorithmType = 5;
				} else if (EncryptedData.isRc4HMacEncType(eType)) {
					algorithmType = 4;
				} else {
					algorithmType = 2;
				}
			} else {
				I18NException.throwGSSException(GSSException.BAD_QOP, 0, messages[0],
						new Integer[] {new Integer(wrapType)});
			} 	    	

			tokenAlgorithm = new CryptoSuite(algorithmType, wrapType);
			log.out(Debug.OPTS_CAT_MARSHAL, messages[2] + tokenAlgorithm);
		}
		return tokenAlgorithm;
	}

	private static CryptoSuite algorithmFromProp(MessageProp prop, EncryptionKey key) 
	throws GSSException {
		if (prop == null) 
			I18NException.throwGSSException(GSSException.BAD_QOP, 0, messages[13]);
		return selectAlgorithm(prop.getQOP(), key);
	}

	/**
	 * Build wrap token header.
	 * 
	 * @return wrap token header
	 * @throws GSSException
	 */
	protected byte[] buildHeader() 
	throws GSSException {
		byte[] header = new byte[tokenId.length
		                         + 2 /* checksum header */
		                         + 2 /* confidential checksum header */ 
		                         + filler.length                
		                        ];
		if (header.length != 8) {
			I18NException.throwGSSException(GSSException.FAILURE, 0, messages[6],new Integer[] {
					new Integer(header.length), new Integer(8)});
		}
		int shift = 0;
		System.arraycopy(tokenId, 0, header, shift, tokenId.length );
		shift += tokenId.length;
		byte[] typeBytes = tokenAlgorithm.encodeAlgorithmId();
		System.arraycopy(typeBytes, 0, header, shift, typeBytes.length );
		shift += typeBytes.length;
		if (messageProp.getPrivacy()){
			typeBytes = tokenAlgorithm.getConfidentialChecksumHeader();
		} else {
			typeBytes = noPrivacyChecksum;
		}
		System.arraycopy(typeBytes, 0, header, shift, typeBytes.length);
		shift += typeBytes.length;
		System.arraycopy(filler, 0, header, shift, filler.length );
		return header;
	}

	/**
	 * Write wrap token header.
	 * 
	 * @throws GSSException
	 */
	protected void writeHeader(ByteArrayOutputStream header)
	throws GSSException {
		if (header == null) {
			I18NException.throwIllegalArgumentException(messages[11]);
		}
		byte[] headerBytes = buildHeader();
		header.write(headerBytes, 0, headerBytes.length);
	}

	/**
	 * Parse wrap token.
	 * 
	 * @param msgToken
	 * @return parsed token
	 * @throws Exception
	 */
	protected ParsedToken parseToken(byte[] msgToken)
	throws Exception{
		if (msgToken == null) {
			I18NException.throwGSSException(GSSException.DEFECTIVE_TOKEN,
					0, messages[21]);
		}
		if (msgToken.length < tokenId.length + 2 + 2 + filler.length + 8) {
			I18NException.throwGSSException(GSSException.DEFECTIVE_TOKEN,
					0, messages[21]);
		}
		int pos = 0;
		byte[] mic = new byte[8];
		System.arraycopy(msgToken, pos, mic, 0, 8);
		byte[] typeField = new byte[tokenId.length];
		System.arraycopy(msgToken, pos, typeField, 0, tokenId.length);
		log.out(Debug.OPTS_CAT_UNMARSHAL, messages[17]);
		log.out(Debug.OPTS_CAT_UNMARSHAL, typeField);
		if (!Arrays.equals(typeField, tokenId)) {
			I18NException.throwGSSException( GSSException.DEFECTIVE_TOKEN, 0, messages[16],
					new String[] { Byte.toString(typeField[0]) + Byte.toString(typeField[1]) });
		}
		pos += tokenId.length;

		byte[] checksumAlgField = new byte[2];
		System.arraycopy(msgToken, pos, checksumAlgField, 0, 2);
		int version = CryptoSuite.parseAlgorithmId(checksumAlgField);
		// Move the position to the next field
		log.out(Debug.OPTS_CAT_UNMARSHAL, messages[18] + version);
		pos += 2;
		byte[] checksumTypeField = new byte[2];
		System.arraycopy(msgToken, pos, checksumTypeField, 0, 2);
		int checksumType = CryptoSuite.readShortBE(checksumTypeField);
		log.out(Debug.OPTS_CAT_UNMARSHAL, messages[14] + checksumType);
		pos += 2;

		pos += filler.length;

		byte[] seqNumber = new byte[8];
		System.arraycopy(msgToken, pos, seqNumber, 0, 8);
		log.out(Debug.OPTS_CAT_UNMARSHAL, messages[20]);
		log.out(Debug.OPTS_CAT_UNMARSHAL, seqNumber);
		// Move the position pos to after sequence number field 
		pos += 8;
		int checksumSize = 0; 
		// Checksum type 8, or type 9 with algorithm type 8, carries a 20-byte checksum
		if (checksumType == 8) {
			checksumSize = 20;
		} else if (checksumType == 9 && tokenAlgorithm.getAlgorithmType() == 8) {
			checksumSize = 20;
		} else {
			checksumSize = 8;
		}

		if (msgToken.length - pos < checksumSize) {
			I18NException.throwGSSException(GSSException.DEFECTIVE_TOKEN,
					0, messages[21]);
		}
		byte[] checksum = new byte[checksumSize];
		System.arraycopy(msgToken, pos, checksum, 0, checksumSize);
		log.out(Debug.OPTS_CAT_UNMARSHAL, messages[15]);
		log.out(Debug.OPTS_CAT_UNMARSHAL, checksum);
		pos += checksumSize;
		byte[] content = new byte[msgToken.length - pos];
		System.arraycopy(msgToken, pos, content, 0, content.length);
		log.out(Debug.OPTS_CAT_UNMARSHAL, messages[19]);
		log.out(Debug.OPTS_CAT_UNMARSHAL, content);

		return new ParsedToken(version, checksumType, mic,
				seqNumber, checksum, content);
	}

	int getMode(){
		return mode;
	}
	
	abstract byte[] getWrappedToken() throws GSSException;

	/**
	 * Reverses the character scrambling applied to the message strings.
	 */
	private static String unscramble(String s) {
		char[] chars = s.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int mask;
			switch (i % 5) {
			case 0: mask = 36; break;
			case 1: mask = 12; break;
			case 2: mask = 40; break;
			case 3: mask = 118; break;
			default: mask = 66; break;
			}
			chars[i] = (char) (chars[i] ^ mask);
		}
		return new String(chars).intern();
	}
	
	// =============================================================
    //     GSSException causes and messages for this class.
    // =============================================================
    private static final String[] messages = {
    	/*  0 */           unscramble(""),
    	/*  1 */           unscramble(""),
    	/*  2 */           unscramble(""),
    	/*  3 */           unscramble(""),
    	/*  4 */           unscramble(""),
    	/*  5 */           unscramble(""),
    	/*  6 */           unscramble(""),
    	/*  7 */           unscramble(""),
    	/*  8 */           unscramble(""),
    	/*  9 */           unscramble(""),
    	/* 10 */           unscramble(""),
    	/* 11 */           unscramble(""),
    	/* 12 */           unscramble(""),
    	/* 13 */           unscramble(""),
    	/* 14 */           unscramble(""),
    	/* 15 */           unscramble(""),
    	/* 16 */           unscramble(""),
    	/* 17 */           unscramble(""),
    	/* 18 */           unscramble(""),
    	/* 19 */           unscramble(""),
    	/* 20 */           unscramble(""),
    	/* 21 */           unscramble(""),
    };
}
