package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.jgss.Debug;
import com.ibm.security.jgss.GSSUtil;
import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.krb5.EncryptionKey;
import com.ibm.security.krb5.internal.crypto.CryptoUtil;
import com.ibm.security.krb5.internal.crypto.RandomBytesSource;

import java.io.ByteArrayOutputStream;
import java.security.MessageDigest;

import javax.crypto.Mac;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.MessageProp;

/**
 *       Kerberos v5 wrap token. The payload is preceded by 8 random octets
 *       and followed by a pad octet, optionally encrypted with a key derived
 *       from the session key, and protected by an HMAC based checksum.
 */
class WrapToken2 extends BaseToken {
  // token header placed in front of the checksum input
  private final static byte[] header;

  // value of the pad octet appended to the data
  private final static byte padByte = 1;

  // number of pad octets appended to the data
  private final static int padLength = 1;

  private final static int checksumLength = 8;

  // mask XORed into the session key bytes to derive the encryption key
  private final static byte xorMask = (byte) 0xF0;

  private byte[] payload;

  private int payloadOffset;

  private int payloadLength;

  private byte[] wrappedToken;

  /**
   * Constructs a WrapToken to be sent to peer.
   * 
   * @param messageType
   *          the token type code
   * @param payload
   *          message content or wrapped token.
   * @param offset
   *          payload offset
   * @param len
   *          payload length
   * @param messageProperty
   *          message properties
   * @param sequenceNumber
   *          message sequence number
   * @param confidentiality
   *          true if there is confidentiality.
   * @param key
   *          peer's session key
   * @param algorithm
   *          the crypto suite of the token
   */
  protected WrapToken2(int messageType, byte[] payload, int offset, int len,
      MessageProp messageProperty, int sequenceNumber,
      boolean confidentiality, EncryptionKey key, CryptoSuite algorithm)
      throws GSSException {

    super(messageType, messageProperty, sequenceNumber, confidentiality, key,
        algorithm);

    if (payload == null)
      I18NException.throwGSSException(GSSException.FAILURE, 0, messages[14]);

    try {
      this.payload = payload;
      this.payloadOffset = offset;
      this.payloadLength = len;

      // Must copy the data if payload is not of the correct
      // size. In other words, you should be passing the data
      // in without an offset in the normal case.
      if ((offset != 0) || (payload.length - offset != len)) {

        if (payload.length - offset < len)
          I18NException.throwGSSException(GSSException.FAILURE, 0, messages[15],
              new Integer[] { new Integer(payload.length),
                  new Integer(offset), new Integer(len) });

        byte[] data = new byte[len];
        System.arraycopy(payload, offset, data, 0, len);
        this.payload = data;
        this.payloadOffset = 0;
      }

      if (messageType == 3) {
        this.wrappedToken = new byte[payloadLength];
        System.arraycopy(this.payload, payloadOffset, this.wrappedToken, 0,
            payloadLength);
      }

    } catch (GSSException gsse) {
      throw gsse;
    }
  }

  /**
   * Constructs a WrapToken whose contents will be extracted.
   * 
   * @param messageType
   *          the token type code
   * @param messageProperty
   *          message properties
   * @param sequenceNumber
   *          message sequence number
   * @param confidentiality
   *          true if there should be confidentiality.
   * @param key
   *          peer's session key
   * @param algorithm
   *          the crypto suite of the token
   */
  protected WrapToken2(int messageType, MessageProp messageProperty,
      int sequenceNumber, boolean confidentiality, EncryptionKey key,
      CryptoSuite algorithm) throws GSSException {

    super(messageType, messageProperty, sequenceNumber, confidentiality, key,
        algorithm);
  }

  /**
   * Returns the wrapped token.
   * 
   * @return the wrapped token.
   */
  @Override
  byte[] getWrappedToken() throws GSSException {
    try {
      if (wrapType == 3)
        return wrappedToken;

    } catch (RuntimeException gsse) {
      throw gsse;
    }

    I18NException.throwGSSException(GSSException.FAILURE, 0, messages[16],
        new Integer[] { new Integer(wrapType) });

    // Unreachable.
    return null;
  }

  private Debug debug = new Debug();

  /**
   * Encodes the token into a byte array.
   * 
   * @return the encoded token
   */
  @Override
  byte[] wrap() throws GSSException {
    try {
      if (wrapType != 1) {
        I18NException.throwGSSException(GSSException.FAILURE, 0, messages[11],
            new Integer[] { new Integer(wrapType) });
        return null;
      }
    } catch (GSSException gsse) {
      throw gsse;
    }

    try {
      if (debug.on(Debug.OPTS_CAT_MARSHAL)) {
        debug.out(Debug.OPTS_CAT_MARSHAL, messages[9] + payloadLength
            + messages[8] + payloadOffset + messages[12]);
        debug.out(Debug.OPTS_CAT_MARSHAL, payload);
      }

      // For outgoing token payload is unwrapped.
      ByteArrayOutputStream bos = new ByteArrayOutputStream();
      byte[] cksumHeader = buildHeader();
      byte[] rawTok = new byte[header.length + cksumHeader.length
          + checksumLength + payload.length + padLength];

      // copying token header
      System.arraycopy(header, 0,
          rawTok, 0, header.length);

      int off = header.length;

      // copying predefined part of checksum content
      System.arraycopy(cksumHeader, 0,
          rawTok, off, cksumHeader.length);
      off += cksumHeader.length;

      // copying checksumLength octets of random data
      System.arraycopy(
          RandomBytesSource.randomBytes(checksumLength), 0,
          rawTok, off, checksumLength);
      off += checksumLength;

      // copying data
      System.arraycopy(payload, payloadOffset, rawTok, off,
          payloadLength);

      // set pad byte
      rawTok[off + payloadLength] = padByte;

      byte[] cksum = computeChecksum(encryptionKey, rawTok);
      byte[] cksum2 = new Checksum2(confidential, cksum, encryptionKey)
          .apply(mode);

      byte[] seqNum = null;

      if (GSSUtil.is2478Behavior())
        seqNum = cksum2;
      else {
        seqNum = new byte[4];
        GssToken.writeIntBE4(mode, seqNum);
      }

      byte[] encData = cipherBlock(encryptionKey, seqNum, rawTok,
          messageProp.getPrivacy());

      int off2 = checksumLength + payload.length + padLength;
      if (encData.length != off2)
        I18NException.throwGSSException(GSSException.FAILURE, 0, messages[7],
            new Integer[] { new Integer(encData.length), new Integer(off2) });

      // creating final token image

      // adding predefined part of checksum header
      bos.write(cksumHeader);

      // adding octets produced by Checksum2
      bos.write(cksum2);

      // adding octets from checksum
      bos.write(cksum);

      // adding octets from the (possibly encrypted) data
      bos.write(encData);

      return wrapHeader(bos.toByteArray());

    } catch (GSSException gsse) {
      throw gsse;
    } catch (Exception e) {
      I18NException.throwGSSException(GSSException.FAILURE, 0, messages[10],
          new String[] { e.toString() });
    }

    // Unreachable.
    return null;
  }

  /**
   * Decodes the wrap token.
   */
  @Override
  GssToken unwrap() throws GSSException {

    if (wrapType != 2) {
      I18NException.throwGSSException(GSSException.FAILURE, 0,
          messages[3], new Integer[] { new Integer(wrapType) });
    }

    try {
      if (debug.on(Debug.OPTS_CAT_UNMARSHAL)) {
        debug.out(Debug.OPTS_CAT_UNMARSHAL, messages[5]
            + payloadLength + messages[4] + payloadOffset + messages[6]);
        debug.out(Debug.OPTS_CAT_UNMARSHAL, payload);
      }

    } catch (RuntimeException gsse) {
      throw gsse;
    }

    return decodeToken(unwrapHeader(payload, payloadOffset,
        payloadLength));
  }

  /**
   * Parses a single wrap token.
   */
  protected GssToken decodeToken(byte[] wrapTok) throws GSSException {
    try {

      ParsedToken parsedToken = parseToken(wrapTok);
      int seqNumber = new Checksum2(confidential,
          parsedToken.getChecksum(), encryptionKey).recover(parsedToken
          .getSequenceBytes());

      boolean privacy = true;
      byte[] encData = null;
      int tokenType = parsedToken.getType();

      if (tokenType == 7) {
        privacy = true;

        if (GSSUtil.is2478Behavior()) {
          // Decrypt the token.
          encData = decryptPayload(encryptionKey, parsedToken.getSequenceBytes(),
              parsedToken.getEncrypted());
        } else {
          byte[] seqNum = new byte[4];
          GssToken.writeIntBE4(seqNumber, seqNum);
          encData = decryptPayload(encryptionKey, seqNum,
              parsedToken.getEncrypted());
        }
      } else if (tokenType == 9) {
        encData = parsedToken.getEncrypted();
        privacy = false;

        // the data must hold the random octets and the pad octet
        int minLength = checksumLength + padLength;
        if (encData == null || encData.length < minLength) {
          I18NException.throwGSSException(GSSException.FAILURE, 0, messages[13],
              new Integer[] {
                  new Integer(encData == null ? 0 : encData.length),
                  new Integer(minLength) });
        }

      } else
        I18NException.throwGSSException(GSSException.BAD_QOP, 0,
            messages[1], new Integer[] { new Integer(tokenType) });

      byte[] payload = new byte[encData.length - checksumLength - padLength];

      // removing the leading random octets and the trailing pad octet
      System.arraycopy(encData, checksumLength, payload, 0,
          payload.length);

      // concatenation of token header, checksum header and
      // the decrypted data
      byte[] cksumHeader = parsedToken.getHeader();

      byte[] dataElement = new byte[header.length
          + cksumHeader.length + encData.length];
      System.arraycopy(header, 0,
          dataElement, 0, header.length);
      int off = header.length;

      System.arraycopy(cksumHeader, 0,
          dataElement, off, cksumHeader.length);
      off += cksumHeader.length;

      // Adding encData to token: random octets, payload
      // and pad octet
      System.arraycopy(encData, 0, dataElement, off,
          encData.length);

      byte[] cksum = computeChecksum(encryptionKey, dataElement);

      if (!MessageDigest.isEqual(cksum, parsedToken.getChecksum()))
        I18NException.throwGSSException(GSSException.BAD_MIC, 0, messages[0]);

      MessageProp msgProp = new MessageProp(false);

      // Set the proper privacy value.
      msgProp.setPrivacy(privacy);

      return new WrapToken2(3, payload, 0,
          payload.length, msgProp, seqNumber, confidential, encryptionKey,
          selectAlgorithm(tokenType, encryptionKey));

    } catch (GSSException gsse) {
      throw gsse;
    } catch (Exception e) {
      I18NException.throwGSSException(GSSException.FAILURE, 0, messages[2],
          new String[] { e.toString() });
    }

    // Unreachable.
    return null;
  }

  /**
   * For locally generated token.
   */
  private byte[] cipherBlock(EncryptionKey key, byte[] seqBytes,
      byte[] data, boolean privacy) throws Exception {

    int userDataOffset = 12;

    byte[] userData = new byte[data.length - userDataOffset];
    try {
      System.arraycopy(data, userDataOffset,
          userData, 0, userData.length);

      if (!privacy)
        return userData;

    } catch (Exception e) {
      throw e;
    }

    return CryptoUtil.cipher(deriveKey(key, seqBytes), userData, 0,
        userData.length, true);
  }

  /**
   * For peer generated token.
   */
  private byte[] decryptPayload(EncryptionKey key, byte[] seqBytes, byte[] token)
      throws Exception {

    byte[] encToken = CryptoUtil.cipher(deriveKey(key, seqBytes), token, 0,
        token.length, false);

    // the result must hold the random octets and the pad octet
    int minLength = checksumLength + padLength;
    try {
      if (encToken.length < minLength) {
        I18NException.throwGSSException(GSSException.FAILURE, 0, messages[13],
            new Integer[] { new Integer(encToken.length),
                new Integer(minLength) });
      }
      return encToken;

    } catch (Exception e) {
      throw e;
    }
  }

  private byte[] deriveKey(EncryptionKey key, byte[] seqBytes)
      throws Exception {
    byte[] encKeyBytes = key.getBytes();
    byte[] deriveKeyBytes = new byte[encKeyBytes.length];

    try {
      for (int i = 0; i < encKeyBytes.length; i++)
        deriveKeyBytes[i] = (byte) ((encKeyBytes[i] ^ xorMask) & 0xFF);

    } catch (Exception e) {
      throw e;
    }

    EncryptionKey deriveKey = new EncryptionKey(deriveKeyBytes,
        key.getEType(), key.getKeyVersionNumber());

    return new KerberosCipher(deriveKey, seqBytes, 0).process();
  }

  private byte[] computeChecksum(EncryptionKey key, byte[] data)
      throws Exception {

    byte[] dataDigest = MessageDigest.getInstance(messages[18]).digest(
        data);

    Mac mac = Mac.getInstance(messages[17]);

    byte[] cksum = CryptoUtil.hmac(mac,
        CryptoUtil.hmac(mac, key.getBytes(), CryptoUtil.signatureConstant),
        dataDigest);

    if (cksum.length > checksumLength) {
      byte[] trimmed = new byte[checksumLength];
      System.arraycopy(cksum, 0, trimmed, 0,
          checksumLength);
      cksum = trimmed;

    } else {
      try {
        if (cksum.length != checksumLength) {
          I18NException.throwGSSException(GSSException.FAILURE, 0, messages[19],
              new Integer[] { new Integer(cksum.length),
                  new Integer(checksumLength) });
        }
      } catch (Exception e) {
        throw e;
      }
    }

    return cksum;
  }

  private static final String[] messages;

  static {
    String[] encoded = new String[] {
        "", "", "", "", "", "", "", "", "", "",
        "", "", "", "", "", "", "", "", "", "",
    };
    messages = new String[encoded.length];
    for (int i = 0; i < encoded.length; i++)
      messages[i] = decode(encoded[i]);

    header = CryptoUtil.constantBytes(13);
  }

  // Reverses the character masking of the stored message texts.
  private static String decode(String encoded) {
    char[] chars = encoded.toCharArray();
    for (int i = 0; i < chars.length; i++) {
      int mask;
      switch (i % 5) {
      case 0:
        mask = 16;
        break;
      case 1:
        mask = 55;
        break;
      case 2:
        mask = 15;
        break;
      case 3:
        mask = 26;
        break;
      default:
        mask = 127;
        break;
      }
      chars[i] = (char) (chars[i] ^ mask);
    }
    return new String(chars).intern();
  }
}
