/*
 * Exercises RSKSWCertManager and RSKSWCertificate on certificates that CertFixture generates,
 * along with the CMS signing helper that signing relies on. setUp takes the manager singleton and
 * sets its loading mode. Each test then installs its own fixture and checks listing, lookup,
 * deletion, signing, random extraction or password handling. installed() finds a certificate by a
 * subject DN rebuilt from the fixture's layout, so the two must change together.
 */
package com.dalleria.ksw;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.dalleria.crypto.KSCertificateLoader;
import com.seltavel.javarose.SGException;
import com.seltavel.javarose.service.pkcs.SignedDataHelper;
import com.seltavel.javarose.service.pkcs.SignedDataHelper.SignedDataOptions;
import com.seltavel.javarose.standard.cert.SGCertificate;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.spongycastle.asn1.DERNull;
import org.spongycastle.asn1.oiw.OIWObjectIdentifiers;
import org.spongycastle.asn1.x509.AlgorithmIdentifier;
import org.spongycastle.asn1.x509.DigestInfo;
import org.spongycastle.cert.X509CertificateHolder;
import org.spongycastle.cms.CMSProcessableByteArray;
import org.spongycastle.cms.CMSSignedData;
import org.spongycastle.cms.SignerInformation;
import org.spongycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.Map;

/** The certificate jobs from behind the licence check: RSKSWCertManager on generated certificates. */
@RunWith(RobolectricTestRunner.class)
public class RSKSWCertManagerTest {
    private Context context;
    private RSKSWCertManager manager;
    private final byte[] pwd = CertFixture.PASSWORD.getBytes(StandardCharsets.UTF_8);

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        manager = RSKSWCertManager.getInstance(context);
        // The flags are OR-ed into one loading mode. The tests rely on it covering the place
        // CertFixture.install writes to, or getArrCert and getCertBySubjectDn would find nothing.
        manager.setCertLoadingMode(RSKSWDefine.STORAGE_APP | RSKSWDefine.LOAD_NPKI | RSKSWDefine.LOAD_GPKI);
    }

    /**
     * A negative day count gives a certificate that has already expired. The DN rebuilt here has
     * to equal the subject CertFixture writes for the lookup to hit.
     */
    private RSKSWCertificate installed(String cn, int days) throws Exception {
        new CertFixture(cn, days).install(context);
        return manager.getCertBySubjectDn("cn=" + cn + ",ou=TEST,ou=personal,o=yessign,c=KR");
    }

    @Test
    public void listsInstalledCertificatesWithTheirFields() throws Exception {
        // The list is empty here and holds one entry after the install below, so getArrCert sees
        // certificates installed after setUp created the manager.
        assertTrue(manager.getArrCert().isEmpty());
        new CertFixture("Hong", 365).install(context);

        ArrayList<RSKSWCertificate> list = manager.getArrCert();
        assertEquals(1, list.size());
        RSKSWCertificate cert = list.get(0);
        assertEquals("cn=Hong,ou=TEST,ou=personal,o=yessign,c=KR", cert.getSubjectDn());
        assertEquals("yessign", cert.getIssuerOrg());
        assertEquals("개인 범용", cert.getPolicy());
        assertEquals(0, cert.isExpired());
    }

    @Test
    public void givesTheSubjectDnAsUtf8TextAndBytes() throws Exception {
        // The cn mixes Hangul, parentheses and 200 ASCII digits (twenty repeats of ten), so the DN
        // is long and multibyte. The bytes are compared with the UTF-8 encoding of the same
        // string.
        String cn = "홍길동()" + "0012345678".repeat(20);
        // The certificate is built straight from the encoded fixture with nothing installed, so
        // the DN accessors work from the certificate bytes alone.
        RSKSWCertificate cert = new RSKSWCertificate(new CertFixture(cn, 30).cert, null);
        String dn = "cn=" + cn + ",ou=TEST,ou=personal,o=yessign,c=KR";
        assertEquals(dn, cert.getSubjectDnUtf8());
        assertArrayEquals(dn.getBytes(StandardCharsets.UTF_8), cert.getSubjectDnByteArray());
    }

    @Test
    public void listsPrivateCertsOfEachPathPastAMissingOne() throws Exception {
        ArrayList<String> paths = new ArrayList<>();
        paths.add(new CertFixture("Jung", 30).install(context).getParent());
        paths.add(context.getFilesDir() + "/missing");
        // The second path does not exist, yet the first path's certificate is still returned: a
        // missing folder is skipped instead of ending the search.
        assertEquals(1, KSCertificateLoader.IterableToList(KSCertificateLoader.getPrivateCerts(paths)).size());
    }

    @Test
    public void flagsAnExpiredCertificate() throws Exception {
        assertEquals(-1, installed("Old", -3).isExpired());
    }

    @Test
    public void deletesACertificateAndItsFolder() throws Exception {
        RSKSWCertificate cert = installed("Kim", 30);
        // delCert returns true and removes both the listed entry and the folder that getDirPath
        // names on the deleted object.
        assertTrue(manager.delCert(cert));
        assertTrue(manager.getArrCert().isEmpty());
        assertFalse(new File(cert.getDirPath()).exists());
    }

    @Test
    public void signsAsPkcs7SignedDataAndReadsTheRandom() throws Exception {
        CertFixture fixture = new CertFixture("Lee", 30);
        fixture.install(context);
        RSKSWCertificate cert = manager.getArrCert().get(0);
        byte[] msg = "계약 동의".getBytes(StandardCharsets.UTF_8);

        // cmsSign returns DER CMS SignedData with the message embedded and the signer certificate
        // attached, matched to the signer by its SID. Both the library verifier and
        // SignedDataHelper accept it, and a signing time is set.
        byte[] pkcs7 = manager.cmsSign(cert, msg, pwd);
        CMSSignedData signed = new CMSSignedData(pkcs7);
        assertArrayEquals(msg, (byte[]) signed.getSignedContent().getContent());
        SignerInformation signer = signed.getSignerInfos().getSigners().iterator().next();
        X509CertificateHolder holder = (X509CertificateHolder) signed.getCertificates().getMatches(signer.getSID()).iterator().next();
        assertArrayEquals(fixture.cert, holder.getEncoded());
        assertTrue(signer.verify(new JcaSimpleSignerInfoVerifierBuilder().build(holder)));
        SignedDataHelper parsed = SignedDataHelper.getInstance(pkcs7);
        assertTrue(parsed.verifyAll());
        assertNotNull(parsed.getSignerInfo(0).getSigningTime());
        // getRandom opens the private key with the password and returns exactly the random that
        // the fixture put there.
        assertArrayEquals(fixture.random, manager.getRandom(cert, pwd));
    }

    @Test
    public void signedDataOfASha1DigestInfoNamesSha1() throws Exception {
        CertFixture fixture = new CertFixture("Cho", 30);
        byte[] msg = "계약 동의".getBytes(StandardCharsets.UTF_8);
        Map<SignedDataOptions, Object> options = new Hashtable<SignedDataOptions, Object>();
        options.put(SignedDataOptions.addCertificate, Boolean.TRUE);
        options.put(SignedDataOptions.signingTime, new Date());
        SignedDataHelper helper = new SignedDataHelper();
        // The helper gets a ready DigestInfo, which names SHA-1 and holds the SHA-1 hash of the
        // message, instead of the message itself.
        helper.setDigestInfo(new DigestInfo(new AlgorithmIdentifier(OIWObjectIdentifiers.idSHA1, DERNull.INSTANCE),
                MessageDigest.getInstance("SHA-1").digest(msg)).getEncoded());
        try {
            // Without a digestAlgorithm option, addSigner refuses this DigestInfo with
            // "standard.E-533". The same helper and options are then reused, so the refusal leaves
            // the helper able to take a signer.
            helper.addSigner(fixture.keyPair.getPrivate(), new SGCertificate(fixture.cert), options);
            throw new AssertionError("SHA-1 value signed as SHA-256");
        } catch (SGException e) {
            assertEquals("standard.E-533", e.getMessage());
        }

        options.put(SignedDataOptions.digestAlgorithm, "SHA1");
        helper.addSigner(fixture.keyPair.getPrivate(), new SGCertificate(fixture.cert), options);
        // The message is handed to CMSSignedData separately and verify rehashes it with SHA-1,
        // which shows the signature covers the DigestInfo the helper was given.
        CMSSignedData signed = new CMSSignedData(new CMSProcessableByteArray(msg), helper.generateSignedData(true));
        SignerInformation signer = signed.getSignerInfos().getSigners().iterator().next();
        assertTrue(signer.verify(new JcaSimpleSignerInfoVerifierBuilder().build(new X509CertificateHolder(fixture.cert))));
    }

    @Test
    public void checksThePasswordAndRefusesAWrongOne() throws Exception {
        RSKSWCertificate cert = installed("Park", 30);
        assertTrue(manager.checkPassword(cert, pwd));
        // A wrong password makes checkPassword return false rather than throw, whereas cmsSign
        // throws RSKSWException carrying ERR_WRONG_PASSWORD.
        assertFalse(manager.checkPassword(cert, "wrong#pass123".getBytes()));
        try {
            manager.cmsSign(cert, new byte[] { 1 }, "wrong#pass123".getBytes());
            throw new AssertionError("signed with a wrong password");
        } catch (RSKSWException e) {
            assertEquals(RSKSWDefine.ERR_WRONG_PASSWORD, e.errorCode);
        }
    }

    @Test
    public void changesThePassword() throws Exception {
        RSKSWCertificate cert = installed("Choi", 30);
        byte[] newPwd = "new!pass5678".getBytes();
        assertEquals(0, manager.checkComplexity(newPwd));
        assertEquals(0, manager.changePassword(cert, pwd, newPwd));
        assertTrue(manager.checkPassword(cert, newPwd));
        assertFalse(manager.checkPassword(cert, pwd));
        // Once changed, the old password no longer opens the key, so a second change from it
        // returns ERR_WRONG_PASSWORD.
        assertEquals(RSKSWDefine.ERR_WRONG_PASSWORD, manager.changePassword(cert, pwd, newPwd));
    }

    @Test
    public void refusesAWeakNewPassword() throws Exception {
        // Each password breaks exactly one rule. "a1!" has a digit and a special character but
        // only three characters, "abcdefghij!" lacks a digit and "abcdefgh12" lacks a special
        // character.
        assertEquals(RSKSWDefine.ERR_PWD_TOO_SHORT, manager.checkComplexity("a1!".getBytes()));
        assertEquals(RSKSWDefine.ERR_PWD_NO_DIGIT, manager.checkComplexity("abcdefghij!".getBytes()));
        assertEquals(RSKSWDefine.ERR_PWD_NO_SPECIAL, manager.checkComplexity("abcdefgh12".getBytes()));
        assertNotEquals(0, manager.checkComplexity("1234567890!".getBytes()));
    }
}
