/*
 * Builds and parses the relay's framed messages and draws the SEED key and IV from the 12-digit
 * number. makeIndex pairs a random number with its key and IV; pickIndex turns the number into
 * header bytes for an R request, and pickCertPlusKey later decrypts a fetched reply with that
 * stored IV and key. makeRequestData_S1 and S2 take the number as a string and derive the same key
 * and IV themselves. The static securityLevel is shared by every instance and decides the digest
 * at the moment of derivation, so both sides must derive with the same level.
 */
package com.dalleria.crypto;

import com.dalleria.ksw.RSKSWException;

import org.spongycastle.crypto.BufferedBlockCipher;
import org.spongycastle.crypto.InvalidCipherTextException;
import org.spongycastle.crypto.engines.SEEDEngine;
import org.spongycastle.crypto.modes.CBCBlockCipher;
import org.spongycastle.crypto.paddings.PaddedBufferedBlockCipher;
import org.spongycastle.crypto.params.KeyParameter;
import org.spongycastle.crypto.params.ParametersWithIV;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;

/**
 * The certificate relay protocol's messages. A message is a 44-byte header and a body:
 * <pre>
 *   header  0..1   type: R1, R2 (import: register the number, fetch), S1, S2 (export)
 *           2..3   "00"
 *           4..15  the 12-digit number the certificate travels under (ASCII)
 *           16..25 the body's length (10 ASCII digits)
 *           26..43 spaces
 *   body    fields, each a 4-byte big-endian length and its bytes
 * </pre>
 * A reply body holds the result code, the message and, for a fetched certificate, the
 * certificate and key encrypted with SEED-CBC under a key and IV drawn from the number: the
 * exporting side and the importing side both know the number, the relay only keeps the bytes.
 */
public class KSICRProtocolTools {
    /**
     * Values for securityLevel; seedKeyIv picks SHA-1 for any value other than
     * RSKSWConstCRSecLevel_SHA256.
     */
    public static final int RSKSWConstCRSecLevel_SHA1 = 1;
    public static final int RSKSWConstCRSecLevel_SHA256 = 2;

    /** The digest that draws the SEED key and IV from the number. */
    public static int securityLevel = RSKSWConstCRSecLevel_SHA1;

    /**
     * NUMBER_LENGTH is both the digit count of the number and the width of header bytes 4..15.
     * INDEX_LENGTH is the width of the array indexOf builds, of which frame copies only the first
     * 12 bytes. HEADER_SIZE is the byte count before the body.
     */
    private static final int NUMBER_LENGTH = 12;
    private static final int INDEX_LENGTH = 40;
    private static final int HEADER_SIZE = 44;

    /** A new random 12-digit number (USERRANDOMVALUE) with its SEED_SECRETKEY and SEED_IV. */
    public Hashtable<String, Object> makeIndex() {
        // Each digit comes from SecureRandom.nextInt(10), so all 10^12 numbers are equally likely
        // and leading zeros stay as characters.
        SecureRandom random = new SecureRandom();
        StringBuilder number = new StringBuilder();
        for (int i = 0; i < NUMBER_LENGTH; i++)
            number.append((char) ('0' + random.nextInt(10)));
        Hashtable<String, Object> index = new Hashtable<String, Object>();
        index.put("USERRANDOMVALUE", number.toString());
        // The key and IV are derived at creation, so a later change of securityLevel does not
        // alter what this index holds.
        byte[][] keyIv = seedKeyIv(number.toString());
        index.put("SEED_SECRETKEY", keyIv[0]);
        index.put("SEED_IV", keyIv[1]);
        return index;
    }

    /** The index that goes into the header: the number, left-aligned and space-padded. */
    public byte[] pickIndex(Hashtable<String, Object> index) {
        return indexOf((String) index.get("USERRANDOMVALUE"));
    }

    /**
     * stockCode is the only body field, and a null stockCode becomes an empty field. The index is
     * checked only for null; one shorter than 12 bytes makes frame's copy throw
     * IndexOutOfBoundsException.
     */
    public byte[] makeRequestData_R(String type, byte[] index, byte[] stockCode) throws RSKSWException {
        if (index == null)
            throw new RSKSWException(-8840, "no index");
        return frame(type, index, fields(stockCode));
    }

    /** An export: the certificate and key encrypted under the number given as issuerName. */
    public byte[] makeRequestData_S1(String type, String issuerName, byte[] certPlusKey) throws RSKSWException {
        // checkedNumber refuses anything but exactly 12 ASCII digits before the key is derived.
        // The body is one field holding the SEED-CBC ciphertext, whose padding rounds the length
        // up to the next multiple of 16, so a 100-byte certPlusKey gives 112 bytes.
        byte[][] keyIv = seedKeyIv(checkedNumber(issuerName));
        return frame(type, indexOf(issuerName), fields(seed(true, certPlusKey, keyIv[1], keyIv[0])));
    }

    public byte[] makeRequestData_S2(String type, String issuerName, byte[] stockCode, int security, byte[] subjectDn,
            byte[] certPlusKey) throws RSKSWException {
        byte[][] keyIv = seedKeyIv(checkedNumber(issuerName));
        // There are four body fields, in this order: stockCode, security as decimal ASCII (2
        // becomes the single byte '2'), subjectDn, and the encrypted certPlusKey.
        return frame(type, indexOf(issuerName), fields(stockCode, String.valueOf(security).getBytes(StandardCharsets.US_ASCII),
                subjectDn, seed(true, certPlusKey, keyIv[1], keyIv[0])));
    }

    public String pickTypeToString(byte[] header) {
        // Reads header bytes 0..1, so the header must hold at least 2 bytes.
        return new String(header, 0, 2, StandardCharsets.US_ASCII);
    }

    public int pickLengthWithoutIndexLength(byte[] header) throws RSKSWException {
        try {
            // Bytes 16..25 are zero-padded decimal, so "0000000123" yields 123, and trim lets a
            // space-padded field parse too. A non-numeric field or a header shorter than 26 bytes
            // throws a RuntimeException, which becomes RSKSWException -8840.
            return Integer.parseInt(new String(header, 16, 10, StandardCharsets.US_ASCII).trim());
        } catch (RuntimeException e) {
            throw new RSKSWException(-8840, "bad length");
        }
    }

    /** The number of a request's header (the relay reads it). */
    public String pickNumberToString(byte[] header) {
        // trim drops the padding spaces, so a number of fewer than 12 digits in the header comes
        // back shorter.
        return new String(header, 4, NUMBER_LENGTH, StandardCharsets.US_ASCII).trim();
    }

    public String pickCodeToString(byte[] body) {
        // Field 0 of a reply body is the result code, read as ASCII; field 1, read by
        // pickMessageToString, is UTF-8 text.
        return new String(field(body, 0), StandardCharsets.US_ASCII);
    }

    public String pickMessageToString(byte[] body) {
        return new String(field(body, 1), StandardCharsets.UTF_8);
    }

    /** The certificate and key of a reply, decrypted. */
    public byte[] pickCertPlusKey(byte[] body, byte[] iv, byte[] key) throws RSKSWException {
        // Field 2 is the ciphertext. A padding failure from a mismatched key or IV surfaces as
        // RSKSWException -8840 from seed, while a missing field throws IllegalArgumentException
        // from field.
        return seed(false, field(body, 2), iv, key);
    }

    public byte[] pickCert(byte[] certPlusKey) {
        // The decrypted certPlusKey is itself a fields(...) list: 0 is the certificate, 1 the key,
        // and 2 and 3 the key-management pair. Fields 2 and 3 exist only when
        // makeCertPlusKeyPlusKmCertPlusKmKey built the list, and asking for them otherwise throws.
        return field(certPlusKey, 0);
    }

    public byte[] pickKey(byte[] certPlusKey) {
        return field(certPlusKey, 1);
    }

    public byte[] pickKmCert(byte[] certPlusKey) {
        return field(certPlusKey, 2);
    }

    public byte[] pickKmKey(byte[] certPlusKey) {
        return field(certPlusKey, 3);
    }

    public byte[] makeCertPlusKey(byte[] cert, byte[] key) {
        // Inverse of pickCert and pickKey: the two values become fields 0 and 1.
        return fields(cert, key);
    }

    public byte[] makeCertPlusKeyPlusKmCertPlusKmKey(byte[] cert, byte[] key, byte[] kmCert, byte[] kmKey) {
        return fields(cert, key, kmCert, kmKey);
    }

    /** A whole message: the header for type, index and body, then the body. */
    public byte[] frame(String type, byte[] index, byte[] body) {
        // The whole header is first filled with spaces, so bytes 26..43 stay spaces after the
        // copies below.
        byte[] message = new byte[HEADER_SIZE + body.length];
        Arrays.fill(message, 0, HEADER_SIZE, (byte) ' ');
        // Only the first 4 bytes of type + "00" are copied, so "S1" becomes "S100". A type of
        // fewer than 2 characters leaves too few bytes, and the copy throws.
        System.arraycopy((type + "00").getBytes(StandardCharsets.US_ASCII), 0, message, 0, 4);
        System.arraycopy(index, 0, message, 4, NUMBER_LENGTH);
        // %010d zero-pads, so a 300-byte body writes "0000000300"; ten digits hold any int length.
        byte[] length = String.format("%010d", body.length).getBytes(StandardCharsets.US_ASCII);
        System.arraycopy(length, 0, message, 16, 10);
        System.arraycopy(body, 0, message, HEADER_SIZE, body.length);
        return message;
    }

    /** Length-prefixed fields; a null field is empty. */
    public byte[] fields(byte[]... values) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] value : values) {
            byte[] v = value == null ? new byte[0] : value;
            // Each prefix is a 4-byte big-endian length, so fields({1,2}, null) gives 00 00 00 02
            // 01 02 00 00 00 00.
            out.write(ByteBuffer.allocate(4).putInt(v.length).array(), 0, 4);
            out.write(v, 0, v.length);
        }
        return out.toByteArray();
    }

    /** Field i of fields(...); IllegalArgumentException when there is none. */
    public byte[] field(byte[] data, int i) {
        // The whole buffer is parsed on every call, so reading fields 0..3 in turn scans it four
        // times. Trailing bytes too few for a prefix (1 to 3) are ignored.
        List<byte[]> all = new ArrayList<byte[]>();
        ByteBuffer buffer = ByteBuffer.wrap(data);
        while (buffer.remaining() >= 4) {
            int n = buffer.getInt();
            // A negative length, or one past the remaining bytes, throws before the array is
            // allocated, so a corrupt prefix cannot ask for a huge array.
            if (n < 0 || n > buffer.remaining())
                throw new IllegalArgumentException("bad field");
            byte[] v = new byte[n];
            buffer.get(v);
            all.add(v);
        }
        if (i >= all.size())
            throw new IllegalArgumentException("no field " + i);
        return all.get(i);
    }

    /**
     * At most 12 bytes of the number are copied and the other bytes stay spaces, so a shorter
     * number comes out space-padded.
     */
    private static byte[] indexOf(String number) {
        byte[] index = new byte[INDEX_LENGTH];
        Arrays.fill(index, (byte) ' ');
        byte[] n = number.getBytes(StandardCharsets.US_ASCII);
        System.arraycopy(n, 0, index, 0, Math.min(n.length, NUMBER_LENGTH));
        return index;
    }

    private static String checkedNumber(String number) throws RSKSWException {
        // The pattern requires exactly 12 ASCII digits, as makeIndex produces; null is refused as
        // well.
        if (number == null || !number.matches("[0-9]{" + NUMBER_LENGTH + "}"))
            throw new RSKSWException(-8840, "bad number");
        return number;
    }

    /** The SEED key (16 bytes) and IV (16 bytes) drawn from the number by securityLevel's digest. */
    private static byte[][] seedKeyIv(String number) {
        try {
            // The key is the first 16 bytes of digest(number) and the IV the first 16 bytes of
            // digest(digest(number)). SHA-1's 20 bytes and SHA-256's 32 bytes are both cut to
            // SEED's 16-byte key and block size.
            MessageDigest digest = MessageDigest.getInstance(securityLevel == RSKSWConstCRSecLevel_SHA256 ? "SHA-256" : "SHA-1");
            byte[] d = digest.digest(number.getBytes(StandardCharsets.US_ASCII));
            return new byte[][] { Arrays.copyOf(d, 16), Arrays.copyOf(digest.digest(d), 16) };
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] seed(boolean encrypt, byte[] data, byte[] iv, byte[] key) throws RSKSWException {
        // SEED in CBC mode with SpongyCastle's default PKCS#7 padding. The output is sized by
        // getOutputSize and then cut to the bytes actually produced, because decryption strips the
        // padding.
        BufferedBlockCipher c = new PaddedBufferedBlockCipher(new CBCBlockCipher(new SEEDEngine()));
        c.init(encrypt, new ParametersWithIV(new KeyParameter(key), iv));
        byte[] out = new byte[c.getOutputSize(data.length)];
        try {
            int n = c.processBytes(data, 0, data.length, out, 0);
            n += c.doFinal(out, n);
            return Arrays.copyOf(out, n);
        } catch (InvalidCipherTextException e) {
            throw new RSKSWException(-8840, "cannot decrypt");
        }
    }
}
