package com.dalleria.crypto;

import com.dalleria.ksw.RSKSWException;
import com.dalleria.ksw.RSKSWUtils;

import java.io.UnsupportedEncodingException;
import java.math.BigInteger;

/**
 * The class implements internal processes of RSKSW for certificate utility.
 */
public class KSX509Util extends KSX509 {
    /**
     * These lower-case attribute prefixes and the comma separator are shared by getDn, getOu and
     * getDnByteArray.
     */
    private String sep = ",";
    private String FCN = "cn=";
    private String FOU = "ou=";
    private String FO = "o=";
    private String FC = "c=";
    private byte[] certificate = null;

    /**
     * The default constructor.
     */
    public KSX509Util() {
    }

    /**
     * The constructor for X509Certificate Object. It takes X509.der certificate as parameter.
     * 
     * @param certDer
     *            X.509 DER certificate
     * @throws RSKSWException
     *             if the certificate cannot be parsed
     */

    public KSX509Util(byte[] certDer) throws RSKSWException {
        super(certDer);
        // The input is copied, so later changes to the caller's array do not reach getCert or
        // getPEMCert.
        certificate = new byte[certDer.length];
        System.arraycopy(certDer, 0, certificate, 0, certDer.length);
    }

    /**
     * Checks if this is GPKI or not.
     * 
     * @return true : GPKI, false : Neither GPKI nor Corporate
     */
    public boolean isGPKI() {
        boolean gpki = false;

        // An encoding failure while reading the issuer organization is swallowed, so the method
        // then reports false.
        try {
            String orgName = getIssuerOrg();

            // The match is exact and case-sensitive against the issuer's o value only.
            if ("Private of Korea".equals(orgName) || "Government of Korea".equals(orgName)
                    || "Republic of Korea".equals(orgName) || "Public of Korea".equals(orgName))
                gpki = true;
        } catch (UnsupportedEncodingException uee) {
        }

        return gpki;
    }

    /**
     * Get version of a certificate
     * 
     * @return String type version
     */
    public String getVersion() {
        return new String("V" + version);
    }

    /**
     * Get serial Number in HEX value.
     * 
     * @return String type serialNumberByte
     */
    public String getSerialNumberHex() {
        return KSHex.encodeLower(serialNumberByte);
    }

    /**
     * Get serial Number in Integer value.
     * 
     * @return String type serialNumber
     */
    public String getSerialNumberInt() {
        return new String(serialNumber + "");
    }

    /**
     * Get signature Algorithm of a certificate
     * 
     * @return String type signature algorithm
     */
    public String getSignatureAlgorithm() {
        return signatureAlgorithm;
    }

    /**
     * Get issuing date of a certificate
     * 
     * @param type
     *            : time type of return value ( 0 : UTCTime (default), 1, 2, 3 : yyyy.MM.dd)
     * @return String type issuing date
     */
    public String getDateBefore(int type) {
        // Type 0 returns the stored notBefore bytes as text, in whichever time form the
        // certificate used.
        if (type == 0)
            return new String(notBefore);
        else if (type == 1)
            return getInnerDate(new String(notBefore), "yyyy.MM.dd");
        else if (type == 2)
            return getInnerDate(new String(notBefore), "yyyy.MMMMM.dd GGG hh:mm aaa");
        else if (type == 3)
            return getInnerDate(new String(notBefore), "yyyy-MM-dd hh:mm:ss");
        // Any type other than 0 to 3 gives an empty string.
        return "";
    }

    /**
     * Translate to notAfter time.
     * 
     * @return notAfter time
     */
    public String getNotAfter() {
        // Type 0 gives the raw stored time, which is split into fields below before translation.
        String certValid = getDateAfter(0);

        int year, mon, day, hour, min, sec;
        // Fifteen characters is the GeneralizedTime form YYYYMMDDHHMMSSZ. Anything else is read as
        // UTCTime YYMMDDHHMMSSZ, whose two-digit year always gets the century "20".
        if (certValid.length() == 15) {
            year = Integer.parseInt(certValid.substring(0, 4));
            mon = Integer.parseInt(certValid.substring(4, 6));
            day = Integer.parseInt(certValid.substring(6, 8));
            hour = Integer.parseInt(certValid.substring(8, 10));
            min = Integer.parseInt(certValid.substring(10, 12));
            sec = Integer.parseInt(certValid.substring(12, 14));
        } else {
            year = Integer.parseInt("20" + certValid.substring(0, 2));
            mon = Integer.parseInt(certValid.substring(2, 4));
            day = Integer.parseInt(certValid.substring(4, 6));
            hour = Integer.parseInt(certValid.substring(6, 8));
            min = Integer.parseInt(certValid.substring(8, 10));
            sec = Integer.parseInt(certValid.substring(10, 12));
        }

        certValid = RSKSWUtils.getTranslator().TranslateDate(year, mon, day, hour, min, sec);

        return certValid;
    }

    /**
     * Get expiration date of a certificate.
     * 
     * @param type
     *            : time type of return value ( 0 : UTCTime (default), 1, 2, 3 : yyyy.MM.dd)
     * @return String type time
     */
    public String getDateAfter(int type) {
        if (type == 0)
            return new String(notAfter);
        else if (type == 1)
            return getInnerDate(new String(notAfter), "yyyy.MM.dd");
        else if (type == 2)
            return getInnerDate(new String(notAfter), "yyyy.MMMMM.dd GGG hh:mm aaa");
        else if (type == 3)
            return getInnerDate(new String(notAfter), "yyyy-MM-dd hh:mm:ss");
        // Any type other than 0 to 3 gives an empty string.
        return "";
    }

    /**
     * Extracts the date part of a UTCTime or GeneralizedTime string as yyyy.MM.dd.
     * The format argument is not used.
     * 
     * @param time
     * @param format
     * @return String type time
     */
    public String getInnerDate(String time, String format) {
        String year, mon, day;
        // Same length rule as getNotAfter. Fifteen characters means a four-digit year; otherwise
        // the two-digit year gets "20" in front.
        if (time.length() == 15) {
            year = time.substring(0, 4);
            mon = time.substring(4, 6);
            day = time.substring(6, 8);
        } else {
            year = "20" + time.substring(0, 2);
            mon = time.substring(2, 4);
            day = time.substring(4, 6);
        }

        return year + "." + mon + "." + day;
    }

    /**
     * Calculate a period of validity from a specified day.
     * 
     * @param today
     *            : the time of interest.
     * @return validity period as computed by RSKSWUtils.diffTime
     */
    public int getRemain(String today) {
        // today goes in as default-charset bytes and is compared with the raw notAfter bytes by
        // RSKSWUtils.diffTime.
        int validity = RSKSWUtils.diffTime(today.getBytes(), notAfter);
        return validity;
    }

    /**
     * Get user name of subject information.
     * 
     * @return Common Name : CN of the Subject.
     * @exception UnsupportedEncodingException Cannot convert to Korean.
     */
    public String getCname(KSX501Name name) throws UnsupportedEncodingException {
        byte[] cn = getCn(name);
        // The bytes are decoded with the platform default charset.
        return new String(cn);
    }

    /**
     * Get user name of subject information to byte array.
     * 
     * @return Common Name : CN of the Subject.
     * @exception UnsupportedEncodingException Cannot convert to Korean.
     */
    public byte[] getCn(KSX501Name name) throws UnsupportedEncodingException {
        return name.cn;
    }

    /**
     * Get each OU string value of subject
     * 
     * @return each OU string value
     */
    public String getSubjectOu() {
        String ou = getOu(subject, ",");
        // getOu ends every entry with the separator, so the last character is dropped. This needs
        // at least one OU, because with none the string is empty and substring(0, -1) throws.
        return ou.substring(0, ou.length() - 1);
    }

    /**
     * Get each OU string value of subject
     * 
     * @param charset
     * @return each OU string value
     */
    public String getSubjectOu(String Charset) throws UnsupportedEncodingException {
        return getOu(subject, Charset, ",");
    }

    /**
     * Get each OU string value of subject
     * 
     * @param charset
     * @param each
     * @return each OU string value
     */
    public String getSubjectOu(String Charset, String Each) throws UnsupportedEncodingException {
        return getOu(subject, Charset, Each);
    }

    /**
     * Get each OU string value
     * 
     * @param each
     * @return each OU string value
     */
    public String getOu(KSX501Name name, String Each) {
        StringBuffer OU = new StringBuffer();

        // OUs are written from the last stored entry to the first, each followed by Each,
        // including the last one. For example, ou = {"A", "B"} with "," gives "ou=B,ou=A,".
        for (int i = name.ouCount - 1; i >= 0; i--)
            OU.append(FOU + new String(name.ou[i]) + Each);
        return OU.toString();
    }

    /**
     * Get each OU string value.
     * 
     * @param ST
     * @param each
     * @throws UnsupportedEncodingException
     *             Cannot convert to Korean.
     * @return each OU string value
     */
    public String getOu(KSX501Name name, String ST, String Each) throws UnsupportedEncodingException {
        StringBuffer OU = new StringBuffer();

        for (int i = name.ouCount - 1; i >= 0; i--)
            OU.append(FOU + new String(name.ou[i], ST) + Each);
        return OU.toString();
    }

    /**
     * Get the public key as a lowercase hex string.
     * 
     * @return String type publickey
     */
    public String getSubjectPublicKey() {
        return KSHex.encodeLower(subjectPublicKey);
    }

    /**
     * Get the public key as a byte array.
     * 
     * @return byte [] type publickey
     */
    public byte[] getSubjectPublicKey_ByteArray() {
        return subjectPublicKey;
    }

    /**
     * Get the public key as a byte array.
     * 
     * @return byte [] type publickey
     */
    public byte[] getSubjectPublicKeyDer() {
        return subjectPublicKey;
    }

    /**
     * Get KSPkcs1PublicKey type public key.
     * 
     * @return KSPkcs1PublicKey type public key
     * @exception RSKSWException
     */
    public KSPkcs1PublicKey getPkcs1PublicKey() throws RSKSWException {
        return new KSPkcs1PublicKey(subjectPublicKey);
    }

    /**
     * Get public key in DER format.
     * 
     * @return Byte [] type Public Key in DER format.
     */
    public byte[] getPublickeyDer() {
        return subjectPublicKey;
    }

    /**
     * Get policy number of certificate type.
     * 
     * @return a certificate policy number.
     */
    public String getPolicyCode() {
        // With no certificatePolicies extension this gives an empty string rather than failing.
        if (extension.certificatePolicies == null)
            return "";

        return KSHex.encodeLower(extension.certificatePolicies.policyIdentifier);
    }

    /**
     * Get OID value at byte array type.
     * 
     * @return the bytes of OID.
     */
    public byte[] getOIDBytes() {
        return extension.certificatePolicies.policyIdentifier;
    }

    /**
     * Get OID value.
     * 
     * @return a certificate policy number.
     */
    public String getPolicyOID() {
        // With no certificatePolicies extension this gives an empty string.
        if (extension.certificatePolicies == null)
            return "";

        return getOID(extension.certificatePolicies.policyIdentifier);
    }

    /**
     * Decode DER-encoded OID content bytes to dotted notation.
     * 
     * @return the OID in dotted notation.
     */
    public String getOID(byte[] oidByte) {
        StringBuffer soid = new StringBuffer();

        long value = 0;
        BigInteger bigValue = null;
        boolean first = true;

        int offset = 0;
        // Empty input gives an empty string. A final byte with its high bit still set leaves its
        // number unappended.
        while (offset != oidByte.length) {
            int b = oidByte[offset++] & 0xff;

            // The value is kept below 2^55 before each step, so value * 128 + 127 still fits in a
            // signed long. Past that, the number carries on in a BigInteger seeded with the bits
            // read so far.
            if (value < 0x80000000000000L) {
                value = value * 128 + (b & 0x7f);
                // A clear high bit ends a number. Numbers with the bit set are 7-bit groups that
                // continue into the next byte.
                if ((b & 128) == 0) // end of number reached
                {
                    if (first) {
                        // The first encoded number packs the first two arcs as 40 * first +
                        // second, with the first arc being 0, 1 or 2. For example, bytes 2A 86 48
                        // give 42, so "1.2"; then (6 * 128) + 72 = 840, so the result is
                        // "1.2.840".
                        int first_pair = (int) value / 40;
                        switch (first_pair) {
                        case 0:
                            soid.append('0');
                            break;
                        case 1:
                            soid.append('1');
                            value -= 40;
                            break;
                        default:
                            soid.append('2');
                            value -= 80;
                        }
                        first = false;
                    }

                    soid.append('.');
                    soid.append(value);
                    value = 0;
                }
            } else {
                if (bigValue == null) {
                    bigValue = BigInteger.valueOf(value);
                }
                bigValue = bigValue.shiftLeft(7).or(BigInteger.valueOf(b & 0x7f));
                if ((b & 128) == 0) {
                    soid.append('.');
                    soid.append(bigValue);
                    bigValue = null;
                    value = 0;
                }
            }
        }
        return soid.toString();
    }

    /**
     * Get Policy type.
     * 
     * @return policy value.
     * @exception RSKSWException
     */
    public String getPolicy() throws RSKSWException {
        byte[] policyOID = null;
        String policy = "";

        // policyOID stays null when the extension is absent, and that null is passed to
        // TranslatePolicy.
        if (extension.certificatePolicies != null)
            policyOID = extension.certificatePolicies.policyIdentifier;

        policy = RSKSWUtils.getTranslator().TranslatePolicy(policyOID);
        return policy;
    }

    /**
     * Get organization name at the issuer information.
     * 
     * @return organization name.
     */
    public String getIssuerOrg() throws UnsupportedEncodingException {
        return getOrg(issuer);
    }

    /**
     * Get organization name at the subject information.
     * 
     * @return organization name.
     */
    public String getSubjectOrg() throws UnsupportedEncodingException {
        return getOrg(subject);
    }

    /**
     * Get organization name.
     * 
     * @return organization name.
     */
    public String getOrg(KSX501Name name) throws UnsupportedEncodingException {
        // The bytes are decoded with the platform default charset. A null o throws
        // NullPointerException.
        return new String(name.o);
    }

    /**
     * Get issued certificate's issuer information in DER format.
     * 
     * @return Issuer information in DER format.
     */
    public byte[] getIssuerDer() {
        return issuerDer;
    }

    /**
     * Get issued certificate's subject information in DER format.
     * 
     * @return Subject in DER format.
     */
    public byte[] getSubjectDer() {
        return subjectDer;
    }

    /**
     * Get a serial number in DER format.
     * 
     * @return a serial number in DER format.
     */
    public byte[] getSerialNumberDer() {
        return serialNumberDer;
    }

    /**
     * Get VID.
     * 
     * @return byte [] type VID.
     */
    public byte[] getSubjectAltName() {
        return extension.subjectAltName;
    }

    /**
     * Get VID Random.
     * 
     * @return byte [] type VID Random.
     */
    public byte[] getVidMsg() {
        byte[] subjectAltName = getSubjectAltName();

        // A certificate without subjectAltName yields an empty array, not null.
        if (subjectAltName == null) {
            return ("").getBytes();
        } else {
            int randomLen = 0;
            if (getSignatureAlgorithm() == "sha1RSA")
                randomLen = 20;
            else if (getSignatureAlgorithm() == "sha256RSA")
                randomLen = 32;

            byte[] vid = new byte[randomLen];
            // The random part is taken from the last randomLen bytes of subjectAltName.
            System.arraycopy(subjectAltName, subjectAltName.length - randomLen, vid, 0, randomLen);
            return vid;
        }
    }

    /**
     * Get issuer information of a certificate.
     * 
     * @return the type information of an certification issuer.
     */
    public String getIssuerDn() {
        return getDn(issuer);
    }

    /**
     * Get subject information of a certificate.
     * 
     * @return the type information of an certification subject.
     */
    public String getSubjectDn() {
        return getDn(subject);
    }

    /**
     * Get issuer information of a certificate with byte type.
     * 
     * @return the type information of an certification issuer.
     */
    public byte[] getIssuerDnByteArray() {
        // An encoding failure gives null instead of an exception.
        try {
            return getDnByteArray(issuer);
        } catch (UnsupportedEncodingException uee) {
            return null;
        }
    }

    /**
     * Get subject information of a certificate with byte type.
     * 
     * @return the type information of an certification subject.
     */
    public byte[] getSubjectDnByteArray() {
        // An encoding failure gives null instead of an exception.
        try {
            return getDnByteArray(subject);
        } catch (UnsupportedEncodingException uee) {
            return null;
        }
    }

    /**
     * Get issuer UTF-8 information of a certificate.
     * 
     * @return the type information of an certification issuer.
     */
    public String getIssuerDnUtf8() {
        try {
            return getDnUtf8(issuer);
        } catch (UnsupportedEncodingException uee) {
            return null;
        }
    }

    /**
     * Get subject UTF-8 information of a certificate.
     * 
     * @return the type information of an certification subject.
     */
    public String getSubjectDnUtf8() {
        try {
            return getDnUtf8(subject);
        } catch (UnsupportedEncodingException uee) {
            return null;
        }
    }

    /**
     * Get issuer name only.
     * 
     * @return the issuer name only.
     */
    public String getIssuerNameOnly() {
        // A missing cn gives an empty string.
        if (issuer.cn == null)
            return "";

        return new String(issuer.cn);
    }

    /**
     * Get subject name only.
     * 
     * @return the subject name only.
     */
    public String getSubjectNameOnly() {
        // A missing cn gives an empty string.
        if (subject.cn == null)
            return "";

        return new String(subject.cn);
    }

    /**
     * Get Dn of a certificate.
     * 
     * @return the type information of an certification.
     */
    public String getDn(KSX501Name name) {
        StringBuffer sb = new StringBuffer();
        // The order is cn, then the OUs in reverse, then o, then c, with l and s appended only
        // when present. cn, o and c must be non-null, because new String(null) throws
        // NullPointerException.
        sb.append(FCN + new String(name.cn) + sep);
        for (int i = name.ouCount - 1; i >= 0; i--)
            sb.append(FOU + new String(name.ou[i]) + sep);
        sb.append(FO + new String(name.o) + sep);
        sb.append(FC + new String(name.c));

        if (name.l != null)
            sb.append(sep + "l=" + new String(name.l));

        if (name.st != null)
            sb.append(sep + "s=" + new String(name.st));

        return sb.toString();
    }

    /**
     * Get Dn of a certificate.
     * 
     * @return the type information of an certification.
     */
    public byte[] getDnByteArray(KSX501Name name) throws UnsupportedEncodingException {
        // Room for every prefix, value and separator written below.
        int size = FCN.getBytes().length + name.cn.length + FO.getBytes().length + name.o.length
                + FC.getBytes().length + name.c.length + 2 * sep.getBytes().length;
        for (int i = 0; i < name.ouCount; i++)
            size += FOU.getBytes().length + name.ou[i].length + sep.getBytes().length;
        byte[] buff = new byte[size];
        int index = 0;

        // Prefixes and values are copied as raw bytes in the same order as getDn. The prefix bytes
        // use the platform default charset.
        System.arraycopy(FCN.getBytes(), 0, buff, index, FCN.getBytes().length);
        index += FCN.getBytes().length;
        System.arraycopy(name.cn, 0, buff, index, name.cn.length);
        index += name.cn.length;
        System.arraycopy(sep.getBytes(), 0, buff, index, sep.getBytes().length);
        index += sep.getBytes().length;

        for (int i = name.ouCount - 1; i >= 0; i--) {
            System.arraycopy(FOU.getBytes(), 0, buff, index, FOU.getBytes().length);
            index += FOU.getBytes().length;
            System.arraycopy(name.ou[i], 0, buff, index, name.ou[i].length);
            index += name.ou[i].length;
            System.arraycopy(sep.getBytes(), 0, buff, index, sep.getBytes().length);
            index += sep.getBytes().length;
        }

        System.arraycopy(FO.getBytes(), 0, buff, index, FO.getBytes().length);
        index += FO.getBytes().length;
        System.arraycopy(name.o, 0, buff, index, name.o.length);
        index += name.o.length;
        System.arraycopy(sep.getBytes(), 0, buff, index, sep.getBytes().length);
        index += sep.getBytes().length;
        System.arraycopy(FC.getBytes(), 0, buff, index, FC.getBytes().length);
        index += FC.length();
        System.arraycopy(name.c, 0, buff, index, name.c.length);
        index += name.c.length;

        // The result is trimmed to the bytes actually written. Unlike getDn, l and st are not
        // included.
        byte[] newbuff = new byte[index];
        System.arraycopy(buff, 0, newbuff, 0, index);

        return newbuff;
    }

    /**
     * Get Dn of a certificate.
     * 
     * @return the type information of an certification.
     */
    public String getDnUtf8(KSX501Name name) throws UnsupportedEncodingException {
        StringBuffer sb = new StringBuffer();
        sb.append(FCN + new String(name.cn, "UTF-8") + sep);
        for (int i = name.ouCount - 1; i >= 0; i--)
            sb.append(FOU + new String(name.ou[i], "UTF-8") + sep);
        sb.append(FO + new String(name.o, "UTF-8") + sep);
        sb.append(FC + new String(name.c, "UTF-8"));

        return sb.toString();
    }

    /**
     * Get certificate.
     * 
     * @return byte [] cert certificate.
     */
    public byte[] getCert() {
        // This returns the stored array itself, not a copy. Changes by the caller show up in later
        // getPEMCert output.
        return certificate;
    }

    /**
     * Get Pem type certificate.
     * 
     * @return String type the value of signed data in pem format.
     * @exception RSKSWException
     */
    public String getPEMCert() throws RSKSWException {
        return KSPem.encode("CERTIFICATE", certificate);
    }

}
