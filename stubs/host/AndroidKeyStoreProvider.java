/*
 * Stand-in for the device's "AndroidKeyStore" security provider (the hardware-backed key store that a
 * phone has built in). This is a plain software key store: keys made through
 * KeyGenerator/KeyPairGenerator.getInstance(alg, "AndroidKeyStore") with a KeyGenParameterSpec (or the
 * older KeyPairGeneratorSpec) are kept in memory under their alias, RSA key pairs with a self-signed
 * certificate, and KeyStore.getInstance("AndroidKeyStore") reads and deletes them. Nothing is
 * hardware-bound and user authentication is not enforced (the fingerprint shadows play the sensor).
 *
 * The host installs it (a device has it built in): the tests and the start call install() before the
 * app's code runs. install() also adds SpongyCastle at the end of the provider list, standing in for
 * the platform's built-in crypto providers (Cipher "AES/CBC/PKCS7Padding", "RSA/NONE/OAEPPadding",
 * Signature "SHA256withRSA/PSS") where the JVM lacks them.
 */
package host;

import android.security.KeyPairGeneratorSpec;
import android.security.keystore.KeyGenParameterSpec;

import org.spongycastle.asn1.x500.X500Name;
import org.spongycastle.cert.jcajce.JcaX509CertificateConverter;
import org.spongycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.spongycastle.jce.provider.BouncyCastleProvider;
import org.spongycastle.operator.jcajce.JcaContentSignerBuilder;

import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.spec.AlgorithmParameterSpec;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyPairGeneratorSpi;
import java.security.KeyStore;
import java.security.KeyStoreSpi;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.spec.RSAKeyGenParameterSpec;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.KeyGenerator;
import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;
import javax.security.auth.x500.X500Principal;

public final class AndroidKeyStoreProvider extends Provider {

    public static final String NAME = "AndroidKeyStore";

    /** alias -> SecretKey, or KeyStore.PrivateKeyEntry for a key pair */
    private static final Map<String, Object> ENTRIES = new ConcurrentHashMap<>();

    /**
     * Registers only AES and HmacSHA256 key generators and RSA key pairs, so getInstance with this
     * provider finds no EC key pair generator and no HMAC generator for other SHA digests, both of
     * which the device's AndroidKeyStore offers.
     */
    public AndroidKeyStoreProvider() {
        super(NAME, "1.0", "software stand-in for the device key store");
        put("KeyStore.AndroidKeyStore", Store.class.getName());
        put("KeyGenerator.AES", AesGenerator.class.getName());
        put("KeyGenerator.HmacSHA256", HmacGenerator.class.getName());
        put("KeyPairGenerator.RSA", RsaGenerator.class.getName());
    }

    /** Installs the stand-in once per JVM (idempotent). */
    public static synchronized void install() {
        if (Security.getProvider(NAME) == null) {
            Security.addProvider(new AndroidKeyStoreProvider());
        }
        if (Security.getProvider(BouncyCastleProvider.PROVIDER_NAME) == null) {
            Security.addProvider(new BouncyCastleProvider());
        }
    }

    public static final class Store extends KeyStoreSpi {
        /**
         * Returns the key object with its key material, so getEncoded() gives the key bytes here,
         * while keys from the device's AndroidKeyStore keep their material inside the store and
         * give null.
         */
        @Override public Key engineGetKey(String alias, char[] password) {
            Object e = ENTRIES.get(alias);
            if (e instanceof KeyStore.PrivateKeyEntry) return ((KeyStore.PrivateKeyEntry) e).getPrivateKey();
            return (Key) e;
        }
        @Override public Certificate[] engineGetCertificateChain(String alias) {
            Object e = ENTRIES.get(alias);
            return e instanceof KeyStore.PrivateKeyEntry ? ((KeyStore.PrivateKeyEntry) e).getCertificateChain() : null;
        }
        @Override public Certificate engineGetCertificate(String alias) {
            Certificate[] chain = engineGetCertificateChain(alias);
            return chain == null ? null : chain[0];
        }
        /**
         * Gives the time of the call, not the time the key was made as the device's
         * AndroidKeyStore does.
         */
        @Override public Date engineGetCreationDate(String alias) { return ENTRIES.containsKey(alias) ? new Date() : null; }
        @Override public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) {
            ENTRIES.put(alias, key instanceof PrivateKey ? new KeyStore.PrivateKeyEntry((PrivateKey) key, chain) : key);
        }
        @Override public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) {
            throw new UnsupportedOperationException();
        }
        /**
         * Throws, unlike the device's AndroidKeyStore, which can hold trusted certificate entries
         * under an alias.
         */
        @Override public void engineSetCertificateEntry(String alias, Certificate cert) {
            throw new UnsupportedOperationException();
        }
        @Override public void engineDeleteEntry(String alias) { ENTRIES.remove(alias); }
        @Override public Enumeration<String> engineAliases() { return Collections.enumeration(ENTRIES.keySet()); }
        @Override public boolean engineContainsAlias(String alias) { return ENTRIES.containsKey(alias); }
        @Override public int engineSize() { return ENTRIES.size(); }
        @Override public boolean engineIsKeyEntry(String alias) { return ENTRIES.containsKey(alias); }
        @Override public boolean engineIsCertificateEntry(String alias) { return false; }
        @Override public String engineGetCertificateAlias(Certificate cert) {
            for (Map.Entry<String, Object> e : ENTRIES.entrySet()) {
                if (e.getValue() instanceof KeyStore.PrivateKeyEntry
                        && ((KeyStore.PrivateKeyEntry) e.getValue()).getCertificate().equals(cert)) return e.getKey();
            }
            return null;
        }
        @Override public KeyStore.Entry engineGetEntry(String alias, KeyStore.ProtectionParameter p) {
            Object e = ENTRIES.get(alias);
            if (e instanceof SecretKey) return new KeyStore.SecretKeyEntry((SecretKey) e);
            return (KeyStore.Entry) e;
        }
        /**
         * Both calls do nothing, and entries live in one static map shared by every KeyStore
         * instance until the JVM exits. The device's AndroidKeyStore throws on store and on load
         * with a non-null stream, and it keeps keys after the process restarts.
         */
        @Override public void engineStore(OutputStream stream, char[] password) { }
        @Override public void engineLoad(InputStream stream, char[] password) { }
    }

    abstract static class SecretGenerator extends KeyGeneratorSpi {
        private final String algorithm;
        private final int defaultSize;
        private String alias;
        private int size;

        SecretGenerator(String algorithm, int defaultSize) {
            this.algorithm = algorithm;
            this.defaultSize = defaultSize;
        }
        @Override protected void engineInit(SecureRandom random) {
            throw new IllegalStateException("a KeyGenParameterSpec is required");
        }
        @Override protected void engineInit(AlgorithmParameterSpec params, SecureRandom random)
                throws java.security.InvalidAlgorithmParameterException {
            if (!(params instanceof KeyGenParameterSpec)) {
                throw new java.security.InvalidAlgorithmParameterException("KeyGenParameterSpec required");
            }
            KeyGenParameterSpec spec = (KeyGenParameterSpec) params;
            alias = spec.getKeystoreAlias();
            size = spec.getKeySize() > 0 ? spec.getKeySize() : defaultSize;
        }
        @Override protected void engineInit(int keysize, SecureRandom random) {
            throw new IllegalStateException("a KeyGenParameterSpec is required");
        }
        @Override protected SecretKey engineGenerateKey() {
            try {
                KeyGenerator g = KeyGenerator.getInstance(algorithm);
                g.init(size);
                SecretKey key = g.generateKey();
                ENTRIES.put(alias, key);
                return key;
            } catch (java.security.GeneralSecurityException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    public static final class AesGenerator extends SecretGenerator {
        public AesGenerator() { super("AES", 128); }
    }

    public static final class HmacGenerator extends SecretGenerator {
        public HmacGenerator() { super("HmacSHA256", 256); }
    }

    public static final class RsaGenerator extends KeyPairGeneratorSpi {
        private String alias;
        private int size = 2048;
        private X500Principal subject;
        private BigInteger serial = BigInteger.ONE;
        private Date start = new Date();
        private Date end = new Date(start.getTime() + 3650L * 24 * 3600 * 1000);

        @Override public void initialize(int keysize, SecureRandom random) {
            throw new IllegalStateException("a KeyGenParameterSpec is required");
        }
        @SuppressWarnings("deprecation")
        @Override public void initialize(AlgorithmParameterSpec params, SecureRandom random)
                throws java.security.InvalidAlgorithmParameterException {
            if (params instanceof KeyGenParameterSpec) {
                KeyGenParameterSpec spec = (KeyGenParameterSpec) params;
                alias = spec.getKeystoreAlias();
                if (spec.getAlgorithmParameterSpec() instanceof RSAKeyGenParameterSpec) {
                    size = ((RSAKeyGenParameterSpec) spec.getAlgorithmParameterSpec()).getKeysize();
                } else if (spec.getKeySize() > 0) {
                    size = spec.getKeySize();
                }
                subject = spec.getCertificateSubject();
                serial = spec.getCertificateSerialNumber();
                start = spec.getCertificateNotBefore();
                end = spec.getCertificateNotAfter();
            } else if (params instanceof KeyPairGeneratorSpec) {
                KeyPairGeneratorSpec spec = (KeyPairGeneratorSpec) params;
                alias = spec.getKeystoreAlias();
                if (spec.getKeySize() > 0) size = spec.getKeySize();
                subject = spec.getSubjectDN();
                serial = spec.getSerialNumber();
                start = spec.getStartDate();
                end = spec.getEndDate();
            } else {
                throw new java.security.InvalidAlgorithmParameterException("KeyGenParameterSpec required");
            }
        }
        @Override public KeyPair generateKeyPair() {
            try {
                KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
                g.initialize(size);
                KeyPair pair = g.generateKeyPair();
                X500Name name = new X500Name(subject != null ? subject.getName() : "CN=" + alias);
                Certificate cert = new JcaX509CertificateConverter().getCertificate(
                        new JcaX509v3CertificateBuilder(name, serial, start, end, name, pair.getPublic())
                                .build(new JcaContentSignerBuilder("SHA256withRSA")
                                        .setProvider(new BouncyCastleProvider()).build(pair.getPrivate())));
                ENTRIES.put(alias, new KeyStore.PrivateKeyEntry(pair.getPrivate(), new Certificate[]{cert}));
                return pair;
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
