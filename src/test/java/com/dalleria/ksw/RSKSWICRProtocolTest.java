/*
 * Copies a certificate and key between two RSKSWICRProtocol objects through a CertRelayServer. The
 * importer asks for a twelve-digit number (import1), the exporter sends under that number
 * (export1), and the importer collects (import2). Every step answers a Hashtable whose CODE entry
 * the tests check, and the copied certificate is then saved and opened through RSKSWCertManager.
 */
package com.dalleria.ksw;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.util.Hashtable;

import server.CertRelayServer;

/** Certificate copy through the relay stand-in, from behind the licence check of RSKSWICRProtocol. */
@RunWith(RobolectricTestRunner.class)
public class RSKSWICRProtocolTest {
    private static final int PORT = 10500;
    /**
     * Started on first use and kept for the class, so all tests share one relay on PORT.
     */
    private static CertRelayServer relay;

    /** A protocol as the licence check would have set it up: the code's host ("") and port. */
    private static RSKSWICRProtocol protocol(int port) throws Exception {
        if (relay == null)
            relay = CertRelayServer.start(PORT);
        RSKSWICRProtocol protocol = new RSKSWICRProtocol("", port);
        // The private ip and port fields are overwritten after construction. The (Object) cast
        // lets the conditional hand Field.set either a String or a boxed Integer.
        for (String name : new String[] { "ip", "port" }) {
            Field f = RSKSWICRProtocol.class.getDeclaredField(name);
            f.setAccessible(true);
            f.set(protocol, name.equals("ip") ? "" : (Object) port);
        }
        return protocol;
    }

    @Test
    public void anExportedCertificateComesBackByItsNumberAndIsListed() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        CertFixture fixture = new CertFixture("Yoon", 100);
        RSKSWICRProtocol importer = protocol(PORT);
        assertEquals("SC101", importer.import1().get("CODE"));
        String number = importer.generatedNumber();
        assertTrue(number, number.matches("[0-9]{12}"));

        // A separate protocol exports, so only the number links the two sides.
        assertEquals("SC301", protocol(PORT).export1(fixture.cert, fixture.key, number).get("CODE"));
        Hashtable<String, Object> imported = importer.import2();
        assertEquals("SC201", imported.get("CODE"));
        assertArrayEquals(fixture.key, importer.getKey());

        RSKSWCertManager manager = RSKSWCertManager.getInstance(context);
        manager.setCertSavingMode(RSKSWDefine.STORAGE_APP);
        manager.setCertLoadingMode(RSKSWDefine.STORAGE_APP | RSKSWDefine.LOAD_NPKI);
        assertTrue(manager.saveCert(importer.getCert(), importer.getKey()));
        RSKSWCertificate saved = manager.getCertBySubjectDn("cn=Yoon,ou=TEST,ou=personal,o=yessign,c=KR");
        assertArrayEquals(fixture.cert, saved.getCertData());
        // The saved copy still opens with the fixture's password, since the key bytes arrived
        // unchanged.
        assertTrue(manager.checkPassword(saved, CertFixture.PASSWORD.getBytes()));
    }

    @Test
    public void refusesAnUnknownNumber() throws Exception {
        CertFixture fixture = new CertFixture("Jung", 100);
        assertEquals("NL301", protocol(PORT).export1(fixture.cert, fixture.key, "123456789012").get("CODE"));
        RSKSWICRProtocol importer = protocol(PORT);
        importer.import1();
        // Exporting to a number nobody asked for gives NL301, and importing with nothing exported
        // gives NL201 from import2.
        assertEquals("NL201", importer.import2().get("CODE"));
    }

    @Test
    public void reportsAnUnreachableRelay() throws Exception {
        int closed;
        try (ServerSocket s = new ServerSocket(0)) {
            closed = s.getLocalPort();
        }
        // With nothing listening, import1 answers NT110 and the translator's message for it.
        Hashtable<String, Object> result = protocol(closed).import1();
        assertEquals("NT110", result.get("CODE"));
        assertEquals(RSKSWUtils.getTranslator().TranslateICRPErrorMessage("NT110"), result.get("MESSAGE"));
    }
}
