package com.ibm.security.jgss.mech.krb5;

import java.util.Arrays;

/**
 * The algorithms of an RFC 1964 token: the algorithm id (2 DES, 4 RC4-HMAC,
 * 5 DES3) and the wrap type (6 DES, 7 RC4-HMAC, 8 DES3, 9 chosen by the key),
 * with the SGN_ALG and SEAL_ALG fields of the token header (RFC 1964 1.2,
 * its DES3 extension, RFC 4757 7).
 */
class CryptoSuite {

	private static final int[] IDS = {2, 4, 5};

	private static final int[] TYPES = {6, 7, 8};

	// SGN_ALG: DES MAC MD5, HMAC MD5 ARCFOUR, HMAC SHA1 DES3-KD
	private static final byte[][] SGN_ALG = {{0, 0}, {0x11, 0}, {4, 0}};

	// SEAL_ALG: DES, RC4, DES3
	private static final byte[][] SEAL_ALG = {{0, 0}, {0x10, 0}, {2, 0}};

	private static final byte[] NO_SEAL = {(byte) 0xff, (byte) 0xff};

	private final int algorithmId;

	private final int algorithmType;

	CryptoSuite(int algorithmId, int algorithmType) {
		this.algorithmId = algorithmId;
		this.algorithmType = algorithmType;
	}

	int getAlgorithmId() {
		return algorithmId;
	}

	int getAlgorithmType() {
		return algorithmType;
	}

	/**
	 * Returns the SGN_ALG field of this algorithm.
	 */
	byte[] encodeAlgorithmId() {
		return SGN_ALG[index(algorithmId)].clone();
	}

	/**
	 * Returns the algorithm id of a SGN_ALG field, or -1 for an unknown one.
	 */
	static int parseAlgorithmId(byte[] field) {
		for (int i = 0; i < SGN_ALG.length; i++) {
			if (Arrays.equals(SGN_ALG[i], field)) {
				return IDS[i];
			}
		}
		return -1;
	}

	/**
	 * Returns the SEAL_ALG field of this algorithm, for a sealed message.
	 */
	byte[] getConfidentialChecksumHeader() {
		return SEAL_ALG[index(algorithmId)].clone();
	}

	/**
	 * Returns the wrap type that a SEAL_ALG field names: 6, 7 or 8 for a
	 * sealed message, 9 for none (FF FF), -1 for an unknown field.
	 */
	static int readShortBE(byte[] field) {
		if (Arrays.equals(NO_SEAL, field)) {
			return 9;
		}
		for (int i = 0; i < SEAL_ALG.length; i++) {
			if (Arrays.equals(SEAL_ALG[i], field)) {
				return TYPES[i];
			}
		}
		return -1;
	}

	private static int index(int id) {
		for (int i = 0; i < IDS.length; i++) {
			if (IDS[i] == id) {
				return i;
			}
		}
		throw new IllegalArgumentException("No token algorithm " + id);
	}

	@Override
	public String toString() {
		return "CryptoSuite[" + algorithmId + ", " + algorithmType + "]";
	}
}
