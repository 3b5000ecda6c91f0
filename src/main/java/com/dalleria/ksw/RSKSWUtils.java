/*
 * Static helpers shared across the library: reading whole files, hex and Base64 conversion, string
 * and long values in one private preference file, the device id, a DER prefix test, certificate
 * time arithmetic, and a single Translator that turns relay codes, dates and policy OIDs into
 * display text. now and diffTime work as a pair: now writes UTCTime text with a two-digit year,
 * and toMillis parses that form back alongside the four-digit GeneralizedTime form.
 */
package com.dalleria.ksw;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.util.Base64;

import org.spongycastle.asn1.ASN1ObjectIdentifier;
import org.spongycastle.util.encoders.Hex;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

/** The library's helpers: files, text encodings, times and the translator of codes to text. */
public class RSKSWUtils {
    /** encode/decode forms */
    public static final int BASE64 = 1;
    /**
     * encode and decode treat any form other than HEX as Base64.
     */
    public static final int HEX = 2;

    /**
     * One shared Translator, which keeps no state between calls beyond its static policy table.
     */
    private static final Translator translator = new Translator();

    public static byte[] readFile(String path) throws IOException {
        // Reads the whole file into memory at once, and a missing file throws IOException.
        return Files.readAllBytes(new File(path).toPath());
    }

    public static String encode(byte[] data, int form) {
        // Hex output is lower-case and Base64 output has no line breaks.
        return form == HEX ? Hex.toHexString(data) : Base64.encodeToString(data, Base64.NO_WRAP);
    }

    public static byte[] decode(String text, int form) throws RSKSWException {
        if (text == null)
            throw new RSKSWException(RSKSWDefine.ERR_BAD_ENCODING, "no data");
        try {
            // Runtime errors from either decoder, such as characters outside the alphabet, become
            // ERR_BAD_ENCODING.
            return form == HEX ? Hex.decode(text) : Base64.decode(text, Base64.DEFAULT);
        } catch (RuntimeException e) {
            throw new RSKSWException(RSKSWDefine.ERR_BAD_ENCODING, "bad encoding");
        }
    }

    /**
     * All four preference helpers read and write this one file in private mode.
     */
    private static final String PREFERENCES = "RSKSW";

    /** The device's id for this app (Settings.Secure.ANDROID_ID). */
    public static String getUniqueId(Context context) throws RSKSWException {
        // A null id is reported as error -8090.
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        if (id == null)
            throw new RSKSWException(-8090, "no device id");
        return id;
    }

    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    public static void saveToSharedPreferences(String key, String value, Context context) {
        // apply writes to disk in the background, but the new value is readable at once.
        preferences(context).edit().putString(key, value).apply();
    }

    public static String loadFromSharedPreferences(String key, Context context) {
        // An unknown key gives null.
        return preferences(context).getString(key, null);
    }

    public static void saveLongToSharedPreferences(String key, long value, Context context) {
        preferences(context).edit().putLong(key, value).apply();
    }

    public static long loadLongFromSharedPreferences(String key, Context context) {
        // An unknown key gives 0, the same as a stored 0.
        return preferences(context).getLong(key, 0);
    }

    /** Whether data starts as DER does (a SEQUENCE). */
    public static boolean isAsnPrefix(byte[] data) {
        // Only the first byte is checked against the SEQUENCE tag 0x30, with at least two bytes
        // required; the encoded length is not checked.
        return data != null && data.length > 1 && data[0] == 0x30;
    }

    public static Translator getTranslator() {
        return translator;
    }

    /**
     * Whole days from today to notAfter, both UTCTime (YYMMDDHHMMSSZ) or GeneralizedTime
     * (YYYYMMDDHHMMSSZ) text; negative once notAfter has passed.
     */
    public static int diffTime(byte[] today, byte[] notAfter) {
        // Both texts are converted to UTC milliseconds, and the difference is taken as notAfter
        // minus today.
        long ms = toMillis(new String(notAfter)) - toMillis(new String(today));
        // Flooring counts any part of a day as a whole day: 36 hours ahead gives 1, and 12 hours
        // past notAfter gives -1.
        return (int) Math.floor(ms / 86400000.0);
    }

    /** The current time as UTCTime text, the form diffTime reads. */
    public static String now() {
        Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        // YEAR % 100 keeps two digits and MONTH + 1 turns Calendar's 0-based month into 01 to 12,
        // which gives 13 characters including the Z.
        return String.format("%02d%02d%02d%02d%02d%02dZ", c.get(Calendar.YEAR) % 100, c.get(Calendar.MONTH) + 1,
                c.get(Calendar.DAY_OF_MONTH), c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE), c.get(Calendar.SECOND));
    }

    private static long toMillis(String time) {
        // Text of 15 characters or more is read as GeneralizedTime with a four-digit year, and
        // shorter text as UTCTime with a two-digit year.
        boolean general = time.length() >= 15;
        int i = general ? 4 : 2;
        int year = Integer.parseInt(time.substring(0, i));
        // Two-digit years below 50 fall in the 2000s and the rest in the 1900s, so 49 gives 2049
        // and 50 gives 1950.
        if (!general)
            year += year < 50 ? 2000 : 1900;
        Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        // Clearing removes the current time's milliseconds, so two equal texts always give equal
        // values.
        c.clear();
        // After the year, fields are read at fixed two-digit offsets: month (made 0-based), day,
        // hour, minute and second. The trailing Z is never read, and a non-digit throws
        // NumberFormatException.
        c.set(year, Integer.parseInt(time.substring(i, i + 2)) - 1, Integer.parseInt(time.substring(i + 2, i + 4)),
                Integer.parseInt(time.substring(i + 4, i + 6)), Integer.parseInt(time.substring(i + 6, i + 8)),
                Integer.parseInt(time.substring(i + 8, i + 10)));
        return c.getTimeInMillis();
    }

    /** Turns the library's codes into text shown to the user. */
    public static class Translator {
        /**
         * Maps dotted policy OIDs to usage names for display, and several OIDs share the same
         * name.
         */
        private static final Map<String, String> POLICIES = new HashMap<String, String>();

        static {
            POLICIES.put("1.2.410.200005.1.1.1", "개인 범용");
            POLICIES.put("1.2.410.200005.1.1.4", "은행/보험용");
            POLICIES.put("1.2.410.200005.1.1.5", "법인 범용");
            POLICIES.put("1.2.410.200004.5.1.1.5", "개인 범용");
            POLICIES.put("1.2.410.200004.5.1.1.7", "법인 범용");
            POLICIES.put("1.2.410.200004.5.2.1.2", "개인 범용");
            POLICIES.put("1.2.410.200004.5.2.1.1", "법인 범용");
            POLICIES.put("1.2.410.200004.5.4.1.1", "개인 범용");
            POLICIES.put("1.2.410.200004.5.4.1.2", "법인 범용");
            POLICIES.put("1.2.410.200012.1.1.1", "개인 범용");
            POLICIES.put("1.2.410.200012.1.1.3", "법인 범용");
        }

        /** The text of a certificate relay result code; the code itself when it has none. */
        public String TranslateICRPErrorMessage(String code) {
            // A null code gives an empty string instead of an exception.
            if (code == null)
                return "";
            // Codes are matched by prefix in this order, so NT1 and NT1023 get the same text.
            if (code.startsWith("NT1"))
                return "인증서 중계 서버에 연결할 수 없습니다.";
            if (code.startsWith("NT3"))
                return "인증서 중계 서버와 통신하지 못했습니다.";
            if (code.startsWith("PT"))
                return "인증서 중계 메시지를 처리하지 못했습니다.";
            if (code.startsWith("NL"))
                return "인증서 또는 인증번호가 올바르지 않습니다.";
            if (code.startsWith("-884"))
                return "받은 인증서를 읽지 못했습니다.";
            // An unknown code comes back unchanged, so the caller still has something to show.
            return code;
        }

        public String TranslateDate(int year, int month, int day, int hour, int minute, int second) {
            // Fields are zero-padded and the month is taken as already 1-based, so (1, 2, 3, 4, 5,
            // 6) gives "0001.02.03 04:05:06".
            return String.format("%04d.%02d.%02d %02d:%02d:%02d", year, month, day, hour, minute, second);
        }

        /** The usage name of a certificate policy given as its OID content bytes; "" for none. */
        public String TranslatePolicy(byte[] oidContent) {
            if (oidContent == null)
                return "";
            // The content bytes are wrapped in an OBJECT IDENTIFIER header, tag 0x06 followed by a
            // single short-form length byte, so SpongyCastle can parse them as DER.
            byte[] der = new byte[oidContent.length + 2];
            der[0] = 0x06;
            der[1] = (byte) oidContent.length;
            System.arraycopy(oidContent, 0, der, 2, oidContent.length);
            String oid = ASN1ObjectIdentifier.getInstance(der).getId();
            String name = POLICIES.get(oid);
            // An OID missing from the table comes back as its dotted text.
            return name != null ? name : oid;
        }
    }
}
