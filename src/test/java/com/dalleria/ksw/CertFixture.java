/*
 * Test helper that builds a throwaway RSA certificate authority, issues user certificates with
 * encrypted private keys, and writes them into per-certificate folders. The static CA key and
 * serial counter are shared by all instances, so within a run every certificate chains to the same
 * issuer and gets its own serial. The constructor produces the DER certificate and the encrypted
 * key bytes; install only writes them out.
 */
package com.dalleria.ksw;

import android.content.Context;

import com.dalleria.crypto.KSCertificateLoader;

import org.spongycastle.asn1.ASN1EncodableVector;
import org.spongycastle.asn1.ASN1ObjectIdentifier;
import org.spongycastle.asn1.DERBitString;
import org.spongycastle.asn1.DERSet;
import org.spongycastle.asn1.kisa.KISAObjectIdentifiers;
import org.spongycastle.asn1.pkcs.Attribute;
import org.spongycastle.asn1.pkcs.PrivateKeyInfo;
import org.spongycastle.asn1.x500.X500Name;
import org.spongycastle.asn1.x509.CertificatePolicies;
import org.spongycastle.asn1.x509.Extension;
import org.spongycastle.asn1.x509.PolicyInformation;
import org.spongycastle.cert.X509v3CertificateBuilder;
import org.spongycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.spongycastle.jce.provider.BouncyCastleProvider;
import org.spongycastle.operator.jcajce.JcaContentSignerBuilder;
import org.spongycastle.pkcs.PKCS8EncryptedPrivateKeyInfoBuilder;
import org.spongycastle.pkcs.jcajce.JcePKCSPBEOutputEncryptorBuilder;

import java.io.File;
import java.io.FileOutputStream;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Date;

/**
 * A test CA (made with SpongyCastle) issuing user certificates, each written with its encrypted
 * private key where KSCertificateLoader looks: NPKI/yessign/USER/<folder>/ under the app storage.
 */
public class CertFixture {
    public static final String PASSWORD = "test#pass1234";
    public static final String ISSUER = "yessign";
    /**
     * One day in milliseconds; being a long, it makes days * DAY long arithmetic, which cannot
     * overflow int.
     */
    static final long DAY = 86400000L;

    private static final KeyPair caKey = keyPair();
    private static final X500Name caName = new X500Name("CN=Test CA,O=" + ISSUER + ",C=KR");
    private static long serial = 1;

    public final byte[] cert;
    public final byte[] key;
    public final byte[] random;
    public final KeyPair keyPair = keyPair();

    /** A certificate for cn valid from yesterday for days days (negative: expired). */
    public CertFixture(String cn, int days) throws Exception {
        // The start lies two days before now, or before the end when days is negative, so it
        // always precedes the end: days 30 gives now-2d to now+30d, days -5 gives now-7d to
        // now-5d, an expired certificate.
        Date from = new Date(System.currentTimeMillis() + Math.min(days, 0) * DAY - 2 * DAY);
        Date to = new Date(System.currentTimeMillis() + days * DAY);
        X509v3CertificateBuilder b = new JcaX509v3CertificateBuilder(caName, BigInteger.valueOf(serial++), from, to,
                new X500Name("CN=" + cn + ",OU=personal,OU=TEST,O=" + ISSUER + ",C=KR"), keyPair.getPublic());
        // A non-critical certificate policies extension with one fixed policy identifier.
        b.addExtension(Extension.certificatePolicies, false,
                new CertificatePolicies(new PolicyInformation(new ASN1ObjectIdentifier("1.2.410.200005.1.1.1"))));
        cert = b.build(new JcaContentSignerBuilder("SHA256withRSA").build(caKey.getPrivate())).getEncoded();

        // 20 random bytes, exposed through the public field, are attached to the private key info
        // as a bit-string attribute.
        random = new byte[20];
        new java.security.SecureRandom().nextBytes(random);
        ASN1EncodableVector attrs = new ASN1EncodableVector();
        attrs.add(new Attribute(new ASN1ObjectIdentifier("1.2.410.200004.10.1.1.3"), new DERSet(new DERBitString(random))));
        PrivateKeyInfo plain = PrivateKeyInfo.getInstance(keyPair.getPrivate().getEncoded());
        // The key info is rebuilt to add the attribute set, keeping the algorithm and key of the
        // encoded private key.
        PrivateKeyInfo info = new PrivateKeyInfo(plain.getPrivateKeyAlgorithm(), plain.parsePrivateKey(), new DERSet(attrs));
        // Encrypted with password-based SEED-CBC under PASSWORD, using a new SpongyCastle provider
        // instance.
        key = new PKCS8EncryptedPrivateKeyInfoBuilder(info)
                .build(new JcePKCSPBEOutputEncryptorBuilder(KISAObjectIdentifiers.id_seedCBC)
                        .setProvider(new BouncyCastleProvider()).build(PASSWORD.toCharArray()))
                .getEncoded();
    }

    /** Writes the certificate and key into its own NPKI folder; returns the folder. */
    public File install(Context context) throws Exception {
        // The nanoTime suffix gives each install its own folder, so several certificates can sit
        // side by side; the NPKI part is appended directly to the path from getAbsolutePath.
        File dir = new File(KSCertificateLoader.getAbsolutePath("app", context) + "NPKI/" + ISSUER + "/USER/cert" + System.nanoTime());
        dir.mkdirs();
        write(new File(dir, "signCert.der"), cert);
        write(new File(dir, "signPri.key"), key);
        return dir;
    }

    private static void write(File f, byte[] data) throws Exception {
        // try-with-resources closes the stream even when the write fails.
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(data);
        }
    }

    private static KeyPair keyPair() {
        try {
            KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
            // 1024-bit RSA keys serve both the CA and each user.
            g.initialize(1024);
            return g.generateKeyPair();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
