/*
 * Builds and reads the fixed header of Kerberos GSS wrap tokens and picks the concrete token class
 * that does the cryptography. Both factories get a CryptoSuite from the QOP in the MessageProp, or
 * from the key's encryption type when the QOP is 0. They then dispatch on the suite's algorithm id
 * to a block or Rc4 subclass, in byte-array or stream form. The shared constructor checks the
 * token type, key, MessageProp and suite before anything is stored. The header is written by
 * buildTokenBytes and writeTo, while parseToken reads it back along with the sequence and checksum
 * fields, and subclasses supply encode and transform.
 */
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

abstract class WrapToken extends GssToken {
   static private Debug debug = new Debug();

   /**
    * Two-byte marker that starts every header; parseToken rejects a token whose first two bytes
    * differ.
    */
   protected static final byte[] tokenId = {0x01, 0x01};

   /**
    * Four bytes written after the algorithm id; parseToken skips them without checking their
    * value.
    */
   protected static final byte[] filler = {
                       (byte)0xff, (byte)0xff, (byte)0xff, (byte)0xff};

   /**
    * Only 1, 2 or 3 are accepted by the constructor; type 3 unlocks getData, getChecksum and
    * getSequenceNumber.
    */
   protected int tokenType;
   protected int sequenceNumber;
   protected CryptoSuite algorithm;
   protected MessageProp messageProp;
   /**
    * The initial true is always overwritten by the constructor's privacy argument.
    */
   protected boolean confidential = true;
   /**
    * Both data and checksum stay null unless the eight-argument constructor supplies them.
    */
   protected byte[] data = null;
   protected byte[] checksum = null;
   protected EncryptionKey key;

   /**
    * Message texts for errors and debug output, picked by array index; each is unmasked once, when
    * the class loads.
    */
   private static final String[] messages = new String[] {
      decode(""),
      decode(""),
      decode(""),
      decode(""),
      decode(""),
      decode(""),
      decode(""),
      decode(""),
      decode(""),
      decode(""),
      decode(""),
      decode(""),
      decode(""),
      decode(""),
      decode(""),
      decode(""),
      decode(""),
      decode("")
   };

   // Removes the XOR mask from a stored message string
   private static String decode(String s)
   {
      char[] chars = s.toCharArray();
      for (int i = 0; i < chars.length; i++) {
         int mask;
         switch (i % 5) {
            case 0:
               mask = 42;
               break;
            case 1:
               mask = 56;
               break;
            case 2:
               mask = 7;
               break;
            case 3:
               mask = 95;
               break;
            default:
               mask = 61;
               break;
         }
         chars[i] = (char) (chars[i] ^ mask);
      }
      // Interning makes every unmasked text a shared constant string for the life of the class.
      return new String(chars).intern();
   }

   static WrapToken createToken(int tokenType, byte data[], int offset, int length, MessageProp msgProp, int seqNumber, boolean privacy, EncryptionKey key) throws GSSException
   {
      // A null MessageProp or an unsupported QOP fails inside algorithmFor, before any token is
      // built.
      CryptoSuite ca = algorithmFor(msgProp, key);

      // Ids 2 and 5 share the block implementation and id 4 uses the Rc4 one; any other id is
      // reported as BAD_QOP with that id.
      switch (ca.getAlgorithmId()) {
         case 2: case 5:
            return new BlockWrapToken(tokenType, data, offset, length, msgProp, seqNumber, privacy, key, ca);
         case 4:
            return new Rc4WrapToken(tokenType, data, offset, length, msgProp, seqNumber, privacy, key, ca);
      }

      I18NException.throwGSSException(GSSException.BAD_QOP, 0, messages[5], new Integer[] { new Integer(ca.getAlgorithmId()) });
      return null;
   }

   static WrapToken createStreamToken(int tokenType, InputStream in, MessageProp msgProp, int seqNumber, boolean privacy, EncryptionKey key) throws GSSException
   {
      // Uses the same suite selection as createToken, but the subclasses read the message from the
      // stream instead of from an array slice.
      CryptoSuite ca = algorithmFor(msgProp, key);

      switch (ca.getAlgorithmId()) {
         case 2:
         case 5:
            return new BlockStreamWrapToken(tokenType, in, msgProp, seqNumber, privacy, key, ca);
         case 4:
            return new Rc4StreamWrapToken(tokenType, in, msgProp, seqNumber, privacy, key, ca);
      }

      I18NException.throwGSSException(GSSException.BAD_QOP, 0, messages[2], new Integer[] { new Integer(ca.getAlgorithmId()) });
      return null;
   }

   /**
    * QOP 0 derives the suite from the key: encryption type 16 gives (5, 8), an Rc4-HMAC type gives
    * (4, 7), and anything else gives (2, 6). For example, key type 16 yields CryptoSuite(5, 8). An
    * explicit QOP of 5, 2 or 4 yields the same pairs and ignores the key, while any other value
    * raises BAD_QOP.
    */
   static CryptoSuite selectAlgorithm(int qop, EncryptionKey key) throws GSSException
   {
      // Check for default QOP
      if (qop == 0) {
         // Check for key
         if (key == null)
            I18NException.throwGSSException(GSSException.FAILURE, 0, messages[13]);

         // Select algorithm based on key
         int eType = key.getEType();
         CryptoSuite ca;
         if (eType == 16) {
            ca = new CryptoSuite(5, 8);
         } else if (EncryptedData.isRc4HMacEncType(eType)) {
            ca = new CryptoSuite(4, 7);
         } else {
            ca = new CryptoSuite(2, 6);
         }

         debug.out(Debug.OPTS_CAT_MARSHAL, messages[14] + ca + messages[15] + eType);
         return ca;
      } 

      // Otherwise validate the QOP
      int defQop = 0;

      // The second suite argument follows from the QOP: 5 pairs with 8, 2 with 6 and 4 with 7.
      if (qop == 5) {
         defQop = 8;

      } else if (qop == 2) {
         defQop = 6;

      } else if (qop == 4) {
         defQop = 7;
      } else {
         I18NException.throwGSSException(GSSException.BAD_QOP, 0, messages[16], new Integer[] { new Integer(qop) });
      }

      CryptoSuite ca = new CryptoSuite(qop, defQop);

      debug.out(Debug.OPTS_CAT_MARSHAL, messages[17] + ca);
      return ca;
   }

   private static CryptoSuite algorithmFor(MessageProp msgProp, EncryptionKey key) throws GSSException
   {
      if (msgProp == null)
         I18NException.throwGSSException(GSSException.BAD_QOP, 0, messages[4]);

      return selectAlgorithm(msgProp.getQOP(), key);
   }

   /**
    * Each argument is validated in turn and raises its own error. The fields are assigned only
    * after all the checks.
    */
   protected WrapToken(int tokenType, MessageProp msgProp, int seqNumber, boolean privacy, EncryptionKey key, CryptoSuite ca) throws GSSException
   {
      // Validate params
      if (tokenType == 1 || tokenType == 2 || tokenType == 3)
         this.tokenType = tokenType;
      else
         I18NException.throwGSSException(GSSException.FAILURE, 0, messages[10], new Integer[] { new Integer(tokenType) });

      if (key == null)
         I18NException.throwGSSException(GSSException.FAILURE, 0, messages[9]);

      if (msgProp == null)
         I18NException.throwGSSException(GSSException.BAD_QOP, 0, messages[11]);

      if (ca == null)
         I18NException.throwGSSException(GSSException.BAD_QOP, 0, messages[12]);

      // Store
      this.messageProp = msgProp;
      this.algorithm = ca;
      this.sequenceNumber = seqNumber;
      this.confidential = privacy;
      this.key = key;
   }

   protected WrapToken(int tokenType, MessageProp msgProp, int seqNumber, boolean privacy, EncryptionKey key, byte[] data, byte[] checksum, CryptoSuite ca) throws GSSException
   {
      // Runs the full validation first, so data and checksum are attached only to a token that
      // passed it.
      this(tokenType, msgProp, seqNumber, privacy, key, ca);
      this.data = data;
      this.checksum = checksum;
   }

   protected byte[] buildTokenBytes()
      throws GSSException
   {
      // With a two-byte encoded id, as parseToken expects, the header is 2 + 2 + 4 = 8 bytes:
      // token id, algorithm id, then filler.
      byte[] b2 = algorithm.encodeAlgorithmId();
      byte[] token = new byte[tokenId.length + b2.length + filler.length];

      System.arraycopy(tokenId, 0, token, 0, tokenId.length);
      System.arraycopy(b2, 0, token, tokenId.length, b2.length);
      System.arraycopy(filler, 0, token, tokenId.length + b2.length, filler.length);

      return token;
   }

   /**
    * Writes the token header bytes to the given stream.
    */
   protected void writeTo(ByteArrayOutputStream os) throws GSSException {

      // Rejected up front, so a null stream fails with an IllegalArgumentException before the
      // header is built.
      if (os == null)
         I18NException.throwIllegalArgumentException(messages[3]);

      byte[] b = buildTokenBytes();
      os.write(b, 0, b.length);
   }

   /**
    * Parse the token header.
    */
   protected ParsedHeader parseToken(byte[] tokenBytes) throws Exception {
      // Keeps a copy of the raw 8-byte header for ParsedHeader, while the fields are read from
      // tokenBytes directly.
      byte[] tmpHdr = new byte[8];
      System.arraycopy(tokenBytes, 0, tmpHdr, 0, 8);
      int tmpHdrIdx = 0;

      byte tmp[] = new byte[tokenId.length];
      System.arraycopy(tokenBytes, tmpHdrIdx, tmp, 0, tokenId.length);
      if (!Arrays.equals(tmp, tokenId)) {
         I18NException.throwGSSException(GSSException.DEFECTIVE_TOKEN, 0, messages[7]);
      }
      tmpHdrIdx += tokenId.length;
      
      tmp = new byte[2];
      System.arraycopy(tokenBytes, tmpHdrIdx, tmp, 0, 2);
      tmpHdrIdx += 2;

      // The algorithm id sits at bytes 2 to 3; it decides the checksum length read further on.
      int algorithmId = CryptoSuite.parseAlgorithmId(tmp);

      tmpHdrIdx += filler.length;
      // The sequence field is bytes 8 to 15, after the filler at 4 to 7.
      byte[] seq = new byte[8];
      System.arraycopy(tokenBytes, tmpHdrIdx, seq, 0, 8);
      tmpHdrIdx += 8;

      // Id 5 carries a 20-byte checksum and all other ids carry 8, so the token must have at least
      // 36 or 24 bytes. Only that end point is checked explicitly.
      int checksumLen = 8;
      if (algorithmId == 5)
         checksumLen = 20;
      if ((tmpHdrIdx + checksumLen) > tokenBytes.length)
         I18NException.throwGSSException(GSSException.FAILURE, 0, messages[8]);
      byte[] cksum = new byte[checksumLen];
      System.arraycopy(tokenBytes, tmpHdrIdx, cksum, 0, cksum.length);
      tmpHdrIdx += cksum.length;

      return new ParsedHeader(algorithmId, tmpHdr, seq, cksum);
   }

   byte[] getData() throws GSSException {
      // Only type 3 tokens expose their data. Any other type raises UNAVAILABLE with the type as
      // its argument, as do getChecksum and getSequenceNumber.
      if (tokenType != 3)
         I18NException.throwGSSException(GSSException.UNAVAILABLE, 0, messages[6], new Integer[] { new Integer(tokenType) });

      return data;
   }

   int getOffset() {
      return sequenceNumber;
   }

   MessageProp getMessageProp() {
      return messageProp;
   }

   byte[] getChecksum() throws GSSException {
      if (tokenType != 3)
         I18NException.throwGSSException(GSSException.UNAVAILABLE, 0, messages[1], new Integer[] { new Integer(tokenType) });

      return checksum;
   }

   int getSequenceNumber() throws GSSException {
      if (tokenType != 3)
         I18NException.throwGSSException(GSSException.UNAVAILABLE, 0, messages[0], new Integer[] { new Integer(tokenType) });

      return sequenceNumber;
   }

   /**
    * Each subclass turns the token into its final bytes, using the header from buildTokenBytes.
    */
   abstract byte[] encode() throws GSSException;
   abstract void transform(byte[] b, int startIdx, int len) throws GSSException;
}
