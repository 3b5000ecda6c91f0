/*
 * Drives certificate issue and renewal through RSKSWCmp against a local CmpCaServer. setUp starts
 * that server and registers a reference number, auth code and subject with it, and tearDown stops
 * it, so every test begins with an unused reference. Each exchange runs init, main and final, then
 * cmpSave. The saved result is read back through RSKSWCertManager, which loads from and saves to
 * app storage. The tests cover a successful issue, a renewal with a new key, CA refusals and a CA
 * that cannot be reached.
 */
package com.dalleria.ksw;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.dalleria.crypto.KSNative;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import server.CmpCaServer;

/**
 * Certificate issue and renewal over CMP (RSKSWCmp) against the CA stand-in, started behind the
 * licence check: RSKSWCmp is called directly, as the app's issue flow would past it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class RSKSWCmpTest {
    private static final String SUBJECT = "CN=Hong()0012345,OU=personal4IB,OU=INSURE,O=yessign,C=kr";
    private static final byte[] PWD = "Passw0rd!@#".getBytes(StandardCharsets.UTF_8);
    private static final byte[] NEW_PWD = "N3wPassw0rd!".getBytes(StandardCharsets.UTF_8);

    private Application app;
    private CmpCaServer ca;
    private RSKSWCertManager manager;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        ca = CmpCaServer.start();
        ca.register("20261215001", "AUTH-5678", SUBJECT);
        manager = RSKSWCertManager.getInstance(app);
        manager.setCertLoadingMode(RSKSWDefine.LOAD_NPKI | RSKSWDefine.STORAGE_APP);
        manager.setCertSavingMode(RSKSWDefine.STORAGE_APP);
    }

    @After
    public void tearDown() throws Exception {
        ca.stop();
    }

    private RSKSWCmp cmp() {
        return new RSKSWCmp(app, "127.0.0.1", ca.port(), 200);
    }

    private RSKSWCertificate issue() throws Exception {
        RSKSWCmp cmp = cmp();
        // The reference number and auth code travel as one string joined by "|", matching what
        // setUp registered.
        assertEquals(0, cmp.issueInit("20261215001|AUTH-5678", null, null, null, true));
        int main = cmp.issueMain();
        // getCmpError serves as the assertion message, so a failed issueMain shows the CA's
        // reason. issueFinal reports success as 1, unlike the 0 of the other steps.
        assertEquals(cmp.getCmpError(), 0, main);
        assertEquals(1, cmp.issueFinal(PWD, cmp.getmCert(), 0, null));
        assertEquals(0, cmp.cmpSave());
        ArrayList<RSKSWCertificate> certs = manager.getArrCert();
        assertEquals(1, certs.size());
        return certs.get(0);
    }

    @Test
    public void issueSavesTheCertificateTheCaIssuedForTheReference() throws Exception {
        RSKSWCertificate cert = issue();

        // The registered subject comes back with lower-case attribute names and its two OU values
        // reversed: "OU=personal4IB,OU=INSURE" reads "ou=INSURE,ou=personal4IB".
        assertEquals("cn=Hong()0012345,ou=INSURE,ou=personal4IB,o=yessign,c=kr", cert.getSubjectDn());
        assertEquals("yessign", cert.getIssuerOrg());
        assertEquals(0, cert.isExpired());
        assertTrue(manager.checkPassword(cert, PWD));
        assertEquals(20, manager.getRandom(cert, PWD).length);

        // the reference number is used up once the certificate is confirmed: the CA refuses it now
        RSKSWCmp again = cmp();
        assertEquals(0, again.issueInit("20261215001|AUTH-5678", null, null, null, true));
        // issueInit still succeeds with the used reference. Only issueMain, where the CA answers,
        // returns ERR_REJECTED.
        assertEquals(KSNative.ERR_REJECTED, again.issueMain());
        assertEquals("unknown reference number", again.cmpErrMsg());
    }

    @Test
    public void renewReplacesTheCertificateWithOneForANewKey() throws Exception {
        RSKSWCertificate old = issue();
        // The old key bytes are copied before renewing, because afterwards the manager lists only
        // the renewed certificate.
        byte[] oldKey = old.getKeyData();

        RSKSWCmp cmp = cmp();
        // A wrong password is refused by updateInit itself, before any updateMain.
        assertEquals(RSKSWDefine.ERR_WRONG_PASSWORD, cmp.updateInit(old, "wrong".getBytes(), null));
        assertEquals(0, cmp.updateInit(old, PWD, null));
        int main = cmp.updateMain();
        assertEquals(cmp.getCmpError(), 0, main);
        assertEquals(1, cmp.updateFinal(NEW_PWD, old, 0, null));
        assertEquals(0, cmp.cmpSave());

        ArrayList<RSKSWCertificate> certs = manager.getArrCert();
        assertEquals(1, certs.size());
        RSKSWCertificate renewed = certs.get(0);
        assertEquals(old.getSubjectDn(), renewed.getSubjectDn());
        // A new serial and a new RSA modulus under the same subject show that a new certificate
        // was issued for a new key pair.
        assertNotEquals(old.getSerialNumberHex(), renewed.getSerialNumberHex());
        assertNotEquals(old.getPkcs1PublicKey().getModulus(), renewed.getPkcs1PublicKey().getModulus());
        assertTrue(manager.checkPassword(renewed, NEW_PWD));

        // the replaced certificate can't renew again (its key file as it was before the renewal)
        File oldKeyFile = File.createTempFile("signPri", ".key");
        Files.write(oldKeyFile.toPath(), oldKey);
        RSKSWCmp again = cmp();
        // The old certificate is rebuilt around a temporary copy of its old key file, so the
        // request is signed with the replaced key, which the CA then refuses.
        assertEquals(0, again.updateInit(new RSKSWCertificate(old.getCertData(), null, null, oldKeyFile.getPath()), PWD, null));
        assertEquals(KSNative.ERR_REJECTED, again.updateMain());
        assertEquals("the signer's certificate is no longer valid", again.getCmpError());
    }

    @Test
    public void caErrorAnswerAndUnreachableCa() throws Exception {
        RSKSWCmp cmp = cmp();
        assertEquals(0, cmp.issueInit("20261215001|WRONG-CODE", null, null, null, true));
        assertEquals(KSNative.ERR_REJECTED, cmp.issueMain());
        assertEquals("the auth code does not match the reference number", cmp.getCmpError());

        int closed;
        try (ServerSocket s = new ServerSocket(0)) {
            closed = s.getLocalPort();
        }
        RSKSWCmp down = new RSKSWCmp(app, "127.0.0.1", closed, 200);
        // Binding port 0 and closing the socket leaves a port with nothing listening. issueInit
        // already contacts the CA, since it fails here with -8714, while the wrong auth code above
        // surfaces only at issueMain.
        assertEquals(-8714, down.issueInit("20261215001|AUTH-5678", null, null, null, true));
    }
}
