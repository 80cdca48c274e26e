package com.ibm.security.jgss.mech.krb5;

/**
 * The fields of a received RFC 1964 MIC token.
 */
class ParsedHeader {

	private final int type;

	private final byte[] header;

	private final byte[] encryptedSeq;

	private final byte[] checksum;

	/**
	 * @param type  the algorithm id that SGN_ALG names
	 * @param header  the 8 header bytes, which the checksum covers
	 * @param encryptedSeq  SND_SEQ
	 * @param checksum  SGN_CKSUM
	 */
	ParsedHeader(int type, byte[] header, byte[] encryptedSeq, byte[] checksum) {
		this.type = type;
		this.header = header;
		this.encryptedSeq = encryptedSeq;
		this.checksum = checksum;
	}

	int type() {
		return type;
	}

	byte[] encryptedSeq() {
		return encryptedSeq;
	}

	/**
	 * The token's payload, SGN_CKSUM: the IV of SND_SEQ and the value
	 * that the message must give.
	 */
	byte[] payload() {
		return checksum;
	}

	/**
	 * The header bytes that the checksum covers.
	 */
	byte[] checksum() {
		return header;
	}
}
