package com.ibm.security.jgss.mech.krb5;

/**
 * The fields of a received RFC 1964 wrap token.
 */
class ParsedToken {

	private final int version;

	private final int type;

	private final byte[] header;

	private final byte[] sequenceBytes;

	private final byte[] checksum;

	private final byte[] encrypted;

	/**
	 * @param version  the algorithm id that SGN_ALG names
	 * @param type  the wrap type that SEAL_ALG names (9: not sealed)
	 * @param header  the 8 header bytes
	 * @param sequenceBytes  SND_SEQ
	 * @param checksum  SGN_CKSUM
	 * @param encrypted  the data after the checksum, sealed or not
	 */
	ParsedToken(int version, int type, byte[] header, byte[] sequenceBytes,
			byte[] checksum, byte[] encrypted) {
		this.version = version;
		this.type = type;
		this.header = header;
		this.sequenceBytes = sequenceBytes;
		this.checksum = checksum;
		this.encrypted = encrypted;
	}

	int getVersion() {
		return version;
	}

	int getType() {
		return type;
	}

	byte[] getHeader() {
		return header;
	}

	byte[] getSequenceBytes() {
		return sequenceBytes;
	}

	byte[] getChecksum() {
		return checksum;
	}

	byte[] getEncrypted() {
		return encrypted;
	}
}
