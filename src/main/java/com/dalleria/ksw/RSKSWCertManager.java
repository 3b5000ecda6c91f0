package com.dalleria.ksw;

import android.content.Context;
import android.os.Environment;

import com.dalleria.crypto.KSCertificateLoader;
import com.seltavel.javarose.SGException;
import com.seltavel.javarose.service.pkcs.SignedDataHelper;
import com.seltavel.javarose.service.pkcs.SignedDataHelper.SignedDataOptions;
import com.seltavel.javarose.standard.cert.SGCertificate;

import org.spongycastle.asn1.ASN1Encodable;
import org.spongycastle.asn1.ASN1ObjectIdentifier;
import org.spongycastle.asn1.ASN1OctetString;
import org.spongycastle.asn1.DERBitString;
import org.spongycastle.asn1.kisa.KISAObjectIdentifiers;
import org.spongycastle.asn1.nist.NISTObjectIdentifiers;
import org.spongycastle.asn1.pkcs.Attribute;
import org.spongycastle.asn1.pkcs.EncryptedPrivateKeyInfo;
import org.spongycastle.asn1.pkcs.PBES2Parameters;
import org.spongycastle.asn1.pkcs.PBEParameter;
import org.spongycastle.asn1.pkcs.PBKDF2Params;
import org.spongycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.spongycastle.asn1.pkcs.PrivateKeyInfo;
import org.spongycastle.asn1.pkcs.RSAPrivateKey;
import org.spongycastle.crypto.BlockCipher;
import org.spongycastle.crypto.Digest;
import org.spongycastle.crypto.InvalidCipherTextException;
import org.spongycastle.crypto.digests.SHA1Digest;
import org.spongycastle.crypto.digests.SHA256Digest;
import org.spongycastle.crypto.engines.AESEngine;
import org.spongycastle.crypto.engines.SEEDEngine;
import org.spongycastle.crypto.generators.PKCS5S2ParametersGenerator;
import org.spongycastle.crypto.modes.CBCBlockCipher;
import org.spongycastle.crypto.paddings.PKCS7Padding;
import org.spongycastle.crypto.paddings.PaddedBufferedBlockCipher;
import org.spongycastle.crypto.params.KeyParameter;
import org.spongycastle.crypto.params.ParametersWithIV;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.spec.RSAPrivateCrtKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Hashtable;
import java.util.Map;

/**
 * The user certificates on the device: lists them where KSCertificateLoader looks, saves and
 * deletes them, and uses their encrypted private keys (PKCS#8, SEED or PBES2 password-based
 * encryption) to sign (PKCS#7 SignedData), to check and to change the password.
 */
public class RSKSWCertManager extends RSKSWShared {
    static final String KM_CERT = "kmCert.der";
    static final String KM_KEY = "kmPri.key";
    static final String BIO_KEY = "signBio.key";

    /** seedCBCWithSHA1: PBKDF1-SHA1 and SEED-CBC (KISA). */
    private static final ASN1ObjectIdentifier SEED_CBC_WITH_SHA1 = new ASN1ObjectIdentifier("1.2.410.200004.1.15");
    /** The random value (R) of the owner's virtual ID, an attribute of the private key. */
    private static final ASN1ObjectIdentifier RANDOM_NUM = new ASN1ObjectIdentifier("1.2.410.200004.10.1.1.3");

    private static RSKSWCertManager instance;
    private static boolean makeFullCaDir = true;

    private int loadingMode = RSKSWDefine.LOAD_NPKI | RSKSWDefine.LOAD_GPKI | RSKSWDefine.STORAGE_APP;
    private int savingMode = RSKSWDefine.STORAGE_APP;

    private RSKSWCertManager(Context context) {
        mContext = context;
    }

    /** The one manager, working from now on with this context's application. */
    public static synchronized RSKSWCertManager getInstance(Context context) {
        Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        if (instance == null)
            instance = new RSKSWCertManager(app);
        instance.mContext = app;
        return instance;
    }

    public static int getLibraryState(Context context) {
        RSKSWLibrary.getInstance(context);
        return RSKSWLibrary.getLibraryState(RSKSWLibrary.STATE_ACTIVATE_CERT);
    }

    /** Whether listing lays out the NPKI issuer folders and GPKI class folders it scans. */
    public static boolean getMakeFullCaDir() {
        return makeFullCaDir;
    }

    /** LOAD_NPKI and/or LOAD_GPKI, with STORAGE_APP and/or STORAGE_EXTERNAL. */
    public void setCertLoadingMode(int mode) {
        loadingMode = mode;
    }

    /** STORAGE_APP or STORAGE_EXTERNAL. */
    public void setCertSavingMode(int mode) {
        savingMode = mode;
    }

    /** Passwords from now on come encrypted by the secure keypad under this key. */
    public void setCertPwdModeMTranskey(byte[] secureKey) {
        certPwdMode = CertPwdMode.MTRANSKEY;
        e1 = secureKey;
    }

    /** The storage roots of the mode, each ending with "/". */
    private ArrayList<String> roots(int mode) {
        ArrayList<String> roots = new ArrayList<String>();
        if ((mode & RSKSWDefine.STORAGE_APP) != 0)
            roots.add(KSCertificateLoader.getAbsolutePath("app", mContext));
        if ((mode & RSKSWDefine.STORAGE_EXTERNAL) != 0)
            roots.add(KSCertificateLoader.getAbsolutePath(Environment.getExternalStorageState(), mContext));
        return roots;
    }

    public ArrayList<RSKSWCertificate> getArrCert() throws RSKSWException {
        ArrayList<RSKSWCertificate> certs = new ArrayList<RSKSWCertificate>();
        ArrayList<String> roots = roots(loadingMode);
        try {
            if ((loadingMode & RSKSWDefine.LOAD_NPKI) != 0)
                certs.addAll(KSCertificateLoader.IterableToList(KSCertificateLoader.getNPKICerts(mContext, roots)));
            if ((loadingMode & RSKSWDefine.LOAD_GPKI) != 0)
                certs.addAll(KSCertificateLoader.IterableToList(KSCertificateLoader.getGPKICerts(mContext, roots)));
        } catch (IOException e) {
            throw new RSKSWException(RSKSWDefine.ERR_LIST, "cannot read the certificates");
        }
        return certs;
    }

    /** The listed certificate with this subject DN (as getSubjectDn writes it), or null. */
    public RSKSWCertificate getCertBySubjectDn(String subjectDn) throws RSKSWException {
        for (RSKSWCertificate cert : getArrCert()) {
            if (cert.getSubjectDn().equals(subjectDn))
                return cert;
        }
        return null;
    }

    /** Deletes the certificate's files (and its NPKI folder); false when there was none. */
    public boolean delCert(RSKSWCertificate cert) {
        if (cert == null)
            return false;
        if (cert.getDirPath() != null) {
            File dir = new File(cert.getDirPath());
            File[] files = dir.listFiles();
            if (files != null) {
                for (File f : files)
                    f.delete();
            }
            return dir.delete();
        }
        boolean deleted = cert.getCertPath() != null && new File(cert.getCertPath()).delete();
        if (cert.getKeyPath() != null)
            new File(cert.getKeyPath()).delete();
        return deleted;
    }

    public boolean saveCert(byte[] cert, byte[] key) throws RSKSWException, IOException {
        return saveCert(cert, key, null, null);
    }

    /**
     * Writes the certificate and its key (and the key-management pair, when given) into
     * NPKI/<issuer>/USER/<subject DN>/ under the saving mode's storage root.
     */
    public boolean saveCert(byte[] cert, byte[] key, byte[] kmCert, byte[] kmKey) throws RSKSWException, IOException {
        if (key == null)
            throw new RSKSWException(RSKSWDefine.ERR_NO_PRIVATE_KEY, "no private key");
        RSKSWCertificate parsed = new RSKSWCertificate(cert, null);
        String issuer = parsed.issuerFolder();
        if (issuer == null)
            throw new RSKSWException(RSKSWDefine.ERR_UNKNOWN_ISSUER, "unknown issuer");
        ArrayList<String> roots = roots(savingMode);
        if (roots.isEmpty())
            throw new RSKSWException(RSKSWDefine.ERR_STORAGE, "no storage");
        File dir = new File(KSCertificateLoader.getUserPathFromOrgPath(roots.get(0) + "NPKI/" + issuer), parsed.getSubjectDn());
        if (!dir.isDirectory() && !dir.mkdirs())
            throw new RSKSWException(RSKSWDefine.ERR_STORAGE, "cannot make " + dir);
        write(new File(dir, RSKSWCertificate.SIGN_CERT), cert);
        write(new File(dir, RSKSWCertificate.SIGN_KEY), key);
        if (kmCert != null && kmKey != null) {
            write(new File(dir, KM_CERT), kmCert);
            write(new File(dir, KM_KEY), kmKey);
        }
        return true;
    }

    private static void write(File file, byte[] data) throws IOException {
        FileOutputStream out = new FileOutputStream(file);
        try {
            out.write(data);
        } finally {
            out.close();
        }
    }

    /** True when the password opens the certificate's private key. */
    public boolean checkPassword(RSKSWCertificate cert, byte[] pwd) throws RSKSWException {
        try {
            decryptKey(cert, getPwd(cert, pwd));
            return true;
        } catch (RSKSWException e) {
            if (e.errorCode == RSKSWDefine.ERR_WRONG_PASSWORD)
                return false;
            throw e;
        }
    }

    /**
     * 0 when the password is at least 10 characters of letters, digits and special characters;
     * otherwise the error code of the first rule it breaks.
     */
    public int checkComplexity(byte[] pwd) throws RSKSWException {
        String text = new String(getPwd(null, pwd));
        if (text.length() < 10)
            return RSKSWDefine.ERR_PWD_TOO_SHORT;
        boolean letter = false, digit = false, special = false;
        for (char c : text.toCharArray()) {
            if (Character.isLetter(c)) letter = true;
            else if (Character.isDigit(c)) digit = true;
            else if (!Character.isWhitespace(c)) special = true;
        }
        if (!letter)
            return RSKSWDefine.ERR_PWD_NO_LETTER;
        if (!digit)
            return RSKSWDefine.ERR_PWD_NO_DIGIT;
        return special ? 0 : RSKSWDefine.ERR_PWD_NO_SPECIAL;
    }

    /**
     * Re-encrypts the private key (and the key-management key beside it) under the new password,
     * with the same algorithm and parameters. 0 on success, else an error code.
     */
    public int changePassword(RSKSWCertificate cert, byte[] oldPwd, byte[] newPwd) {
        try {
            byte[] oldPlain = getPwd(cert, oldPwd);
            byte[] newPlain = getPwd(cert, newPwd);
            byte[] signKey = reencrypt(readKey(cert), oldPlain, newPlain);
            File kmKey = cert.getDirPath() == null ? null : new File(cert.getDirPath(), KM_KEY);
            byte[] km = kmKey != null && kmKey.isFile() ? reencrypt(RSKSWUtils.readFile(kmKey.getPath()), oldPlain, newPlain) : null;
            write(new File(cert.getKeyPath()), signKey);
            if (km != null)
                write(kmKey, km);
            return 0;
        } catch (RSKSWException e) {
            return e.errorCode;
        } catch (IOException e) {
            return RSKSWDefine.ERR_STORAGE;
        }
    }

    /** A PKCS#7 SignedData of msg by the certificate's key, with the certificate and signing time. */
    public byte[] cmsSign(RSKSWCertificate cert, byte[] msg, byte[] pwd) throws RSKSWException {
        PrivateKeyInfo info = decryptKey(cert, getPwd(cert, pwd));
        try {
            SignedDataHelper helper = new SignedDataHelper();
            helper.setContent(msg);
            Map<SignedDataOptions, Object> options = new Hashtable<SignedDataOptions, Object>();
            options.put(SignedDataOptions.addCertificate, Boolean.TRUE);
            options.put(SignedDataOptions.signingTime, new Date());
            helper.addSigner(toPrivateKey(info), new SGCertificate(cert.getCert()), options);
            return helper.generateSignedData(true);
        } catch (SGException e) {
            throw new RSKSWException(RSKSWDefine.ERR_SIGN, e.getMessage());
        }
    }

    /** The random value of the owner's virtual ID, kept with the private key. */
    public byte[] getRandom(RSKSWCertificate cert, byte[] pwd) throws RSKSWException {
        PrivateKeyInfo info = decryptKey(cert, getPwd(cert, pwd));
        if (info.getAttributes() != null) {
            for (ASN1Encodable a : info.getAttributes().toArray()) {
                Attribute attribute = Attribute.getInstance(a);
                if (attribute.getAttrType().equals(RANDOM_NUM))
                    return DERBitString.getInstance(attribute.getAttrValues().getObjectAt(0)).getBytes();
            }
        }
        throw new RSKSWException(RSKSWDefine.ERR_NO_RANDOM, "no random value");
    }

    private static byte[] readKey(RSKSWCertificate cert) throws RSKSWException {
        if (cert == null)
            throw new RSKSWException(RSKSWDefine.ERR_NO_CERTIFICATE, "no certificate");
        byte[] key = cert.getKeyData();
        if (key == null)
            throw new RSKSWException(RSKSWDefine.ERR_NO_PRIVATE_KEY, "no private key");
        return key;
    }

    /** The certificate's private key; ERR_WRONG_PASSWORD when the password does not open it. */
    private static PrivateKeyInfo decryptKey(RSKSWCertificate cert, byte[] pwd) throws RSKSWException {
        EncryptedPrivateKeyInfo epki = parseKey(readKey(cert));
        byte[] plain = cipher(false, epki.getEncryptionAlgorithm(), pwd, epki.getEncryptedData());
        PrivateKeyInfo info;
        try {
            info = PrivateKeyInfo.getInstance(plain);
            RSAPrivateKey rsa = RSAPrivateKey.getInstance(info.parsePrivateKey());
            if (!rsa.getModulus().equals(cert.getPkcs1PublicKey().getModulus()))
                throw new RSKSWException(RSKSWDefine.ERR_WRONG_PASSWORD, "wrong password");
        } catch (IOException | RuntimeException e) {
            throw new RSKSWException(RSKSWDefine.ERR_WRONG_PASSWORD, "wrong password");
        }
        return info;
    }

    private static byte[] reencrypt(byte[] keyFile, byte[] oldPwd, byte[] newPwd) throws RSKSWException {
        EncryptedPrivateKeyInfo epki = parseKey(keyFile);
        byte[] plain = cipher(false, epki.getEncryptionAlgorithm(), oldPwd, epki.getEncryptedData());
        try {
            PrivateKeyInfo.getInstance(plain);
            byte[] encrypted = cipher(true, epki.getEncryptionAlgorithm(), newPwd, plain);
            return new EncryptedPrivateKeyInfo(epki.getEncryptionAlgorithm(), encrypted).getEncoded();
        } catch (IOException | RuntimeException e) {
            throw new RSKSWException(RSKSWDefine.ERR_WRONG_PASSWORD, "wrong password");
        }
    }

    private static EncryptedPrivateKeyInfo parseKey(byte[] keyFile) throws RSKSWException {
        try {
            return EncryptedPrivateKeyInfo.getInstance(keyFile);
        } catch (RuntimeException e) {
            throw new RSKSWException(RSKSWDefine.ERR_NO_PRIVATE_KEY, "bad private key file");
        }
    }

    private static PrivateKey toPrivateKey(PrivateKeyInfo info) throws RSKSWException {
        try {
            RSAPrivateKey k = RSAPrivateKey.getInstance(info.parsePrivateKey());
            return KeyFactory.getInstance("RSA").generatePrivate(new RSAPrivateCrtKeySpec(k.getModulus(),
                    k.getPublicExponent(), k.getPrivateExponent(), k.getPrime1(), k.getPrime2(),
                    k.getExponent1(), k.getExponent2(), k.getCoefficient()));
        } catch (Exception e) {
            throw new RSKSWException(RSKSWDefine.ERR_KEY_ALGORITHM, "unsupported private key");
        }
    }

    /**
     * SEED-CBC or AES-CBC under a key from the password: seedCBCWithSHA1 (PBKDF1-SHA1; the IV is
     * the SHA-1 of the derived bytes 16..19) or PBES2 (PBKDF2 with HMAC-SHA1/SHA256).
     */
    private static byte[] cipher(boolean encrypt, org.spongycastle.asn1.x509.AlgorithmIdentifier alg, byte[] pwd, byte[] data)
            throws RSKSWException {
        BlockCipher engine;
        byte[] key;
        byte[] iv;
        try {
            if (alg.getAlgorithm().equals(SEED_CBC_WITH_SHA1)) {
                PBEParameter p = PBEParameter.getInstance(alg.getParameters());
                byte[] dk = pbkdf1(pwd, p.getSalt(), p.getIterationCount().intValue());
                engine = new SEEDEngine();
                key = Arrays.copyOf(dk, 16);
                iv = Arrays.copyOf(hash(new SHA1Digest(), Arrays.copyOfRange(dk, 16, 20)), 16);
            } else if (alg.getAlgorithm().equals(PKCSObjectIdentifiers.id_PBES2)) {
                PBES2Parameters p = PBES2Parameters.getInstance(alg.getParameters());
                PBKDF2Params kdf = PBKDF2Params.getInstance(p.getKeyDerivationFunc().getParameters());
                ASN1ObjectIdentifier scheme = p.getEncryptionScheme().getAlgorithm();
                int keyLength;
                if (scheme.equals(KISAObjectIdentifiers.id_seedCBC)) {
                    engine = new SEEDEngine();
                    keyLength = 16;
                } else if (scheme.equals(NISTObjectIdentifiers.id_aes128_CBC) || scheme.equals(NISTObjectIdentifiers.id_aes192_CBC)
                        || scheme.equals(NISTObjectIdentifiers.id_aes256_CBC)) {
                    engine = new AESEngine();
                    keyLength = scheme.equals(NISTObjectIdentifiers.id_aes128_CBC) ? 16
                            : scheme.equals(NISTObjectIdentifiers.id_aes192_CBC) ? 24 : 32;
                } else {
                    throw new RSKSWException(RSKSWDefine.ERR_KEY_ALGORITHM, "unsupported key encryption");
                }
                PKCS5S2ParametersGenerator gen = new PKCS5S2ParametersGenerator(
                        kdf.getPrf().getAlgorithm().equals(PKCSObjectIdentifiers.id_hmacWithSHA256) ? new SHA256Digest() : new SHA1Digest());
                gen.init(pwd, kdf.getSalt(), kdf.getIterationCount().intValue());
                key = ((KeyParameter) gen.generateDerivedParameters(keyLength * 8)).getKey();
                iv = ASN1OctetString.getInstance(p.getEncryptionScheme().getParameters()).getOctets();
            } else {
                throw new RSKSWException(RSKSWDefine.ERR_KEY_ALGORITHM, "unsupported key encryption");
            }
        } catch (RuntimeException e) {
            throw new RSKSWException(RSKSWDefine.ERR_KEY_ALGORITHM, "bad key encryption parameters");
        }

        PaddedBufferedBlockCipher c = new PaddedBufferedBlockCipher(new CBCBlockCipher(engine), new PKCS7Padding());
        c.init(encrypt, new ParametersWithIV(new KeyParameter(key), iv));
        byte[] out = new byte[c.getOutputSize(data.length)];
        try {
            int n = c.processBytes(data, 0, data.length, out, 0);
            n += c.doFinal(out, n);
            return Arrays.copyOf(out, n);
        } catch (InvalidCipherTextException e) {
            throw new RSKSWException(RSKSWDefine.ERR_WRONG_PASSWORD, "wrong password");
        }
    }

    /** PBKDF1 with SHA-1: the 20 bytes of SHA-1 applied iterations times to password || salt. */
    private static byte[] pbkdf1(byte[] pwd, byte[] salt, int iterations) {
        byte[] t = hash(new SHA1Digest(), pwd, salt);
        for (int i = 1; i < iterations; i++)
            t = hash(new SHA1Digest(), t);
        return t;
    }

    private static byte[] hash(Digest digest, byte[]... parts) {
        for (byte[] part : parts)
            digest.update(part, 0, part.length);
        byte[] out = new byte[digest.getDigestSize()];
        digest.doFinal(out, 0);
        return out;
    }
}
