/*
 * Checks RSKSWFinCertManager, the bridge between the app and a page's SDK. Commands such as issue
 * or getCertInfo become callFinCert(...) JavaScript evaluated in the WebView. The page answers
 * through success or fail with a JSON string. success keeps fields of the answer, such as
 * certificate info, the last used certificate, the sequence number and the simple-key token, for
 * later calls to read, and an optional listener hears each answer. One test uses the bridge
 * registered on the app's own web screen; the others build one on a bare WebView.
 */
package com.dalleria.ksw;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.webkit.WebView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import host.AndroidKeyStoreProvider;
import lina.channel.app.ui.web.WebScreenTestKt;
import lina.channel.ldc.app.R;
import lina.channel.ldc.app.ui.MainActivity;

/** The FinCert web bridge as the page calls it: calls go to the page's FinCert SDK, whose answers come back. */
@RunWith(RobolectricTestRunner.class)
public class RSKSWFinCertManagerTest {
    private WebView webView;
    private RSKSWFinCertManager manager;

    @Before
    public void setUp() {
        AndroidKeyStoreProvider.install();
        Application app = RuntimeEnvironment.getApplication();
        webView = new WebView(app);
        manager = new RSKSWFinCertManager(app, webView);
    }

    @After
    public void tearDown() {
        WebScreenTestKt.endWebScreen();
    }

    /** On the bridge that WebFragment registers: each call reaches the page's SDK; its certificate info is kept. */
    @Test
    public void pageCallReachesTheFinCertSdkAndItsAnswerIsKept() throws Exception {
        MainActivity main = WebScreenTestKt.startWebScreen().getFirst();
        WebView page = main.findViewById(R.id.webview);
        // The bridge is taken from the page's WebView under the interface name the page calls, so
        // this is the object the app registered.
        RSKSWFinCertManager bridge = (RSKSWFinCertManager) shadowOf(page).getJavascriptInterface("RSKSWFinCertManager");

        bridge.issue("{\"orgCode\":\"TEST\"}");
        // The evaluation is posted to the main looper and shows only after idling. The JSON rides
        // inside a single-quoted JS string with its double quotes backslash-escaped.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("callFinCert(\"ISSUE\", '{\\\"orgCode\\\":\\\"TEST\\\"}')", shadowOf(page).getLastEvaluatedJavascript());

        bridge.getCertInfo("cert-1");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("callFinCert(\"GET_CERT_INFO\", '{\\\"certificate\\\":\\\"cert-1\\\"}')",
                shadowOf(page).getLastEvaluatedJavascript());
        bridge.success("{\"cmd\":\"GET_CERT_INFO\",\"certSeqNum\":7,\"certSubjectDn\":\"cn=Hong,o=yessign,c=kr\"}");
        assertEquals("cn=Hong,o=yessign,c=kr", bridge.getCertInfo().get("certSubjectDn"));
        // The no-argument getCertInfo returns the kept answer. certSeqNum is held as a Long, hence
        // the comparison with 7L.
        assertEquals(7L, bridge.getCertInfo().get("certSeqNum"));
    }

    /** The page's renewal result, its simple-key token kept and handed to a signing. */
    @Test
    public void renewResultKeepsTheCertificateAndItsSimpleKeyToken() throws Exception {
        manager.success("{\"cmd\":\"RENEW\",\"certificate\":\"MIIBcert\",\"certSeqNum\":42,\"simpleKeyToken\":\"token-1\"}");
        assertEquals("MIIBcert", manager.getLastUsedCert());
        assertEquals(42, manager.getCertSeqNum());

        manager.regSimpleKeyToken("F");
        // After regSimpleKeyToken registers type F, setSignParam returns JSON that carries the
        // token and sequence number kept from the renewal answer.
        JSONObject param = new JSONObject(manager.setSignParam(RSKSWFinCertManager.CMS, "{\"simpleKeyType\":\"F\"}"));
        assertEquals("token-1", param.getString("simpleKeyToken"));
        assertEquals(42, param.getLong("certSeqNum"));
    }

    /** The SDK's answers reach the app's listener: the certificate info once it is kept, a failure with its code. */
    @Test
    public void sdkAnswersReachTheListener() throws Exception {
        final List<Object> seen = new ArrayList<>();
        // A one-element array lets the listener reach a bridge created after it. The proxy records
        // only fail and successGetCertInfo and returns null for everything else.
        final RSKSWFinCertManager[] bridge = new RSKSWFinCertManager[1];
        RSKSWFinCertListener listener = (RSKSWFinCertListener) java.lang.reflect.Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class<?>[] {RSKSWFinCertListener.class}, (proxy, method, args) -> {
                    if (method.getName().equals("fail"))
                        seen.add(((RSKSWException) args[0]).errorCode + " " + ((RSKSWException) args[0]).getMessage());
                    else if (method.getName().equals("successGetCertInfo"))
                        seen.add(bridge[0].getCertInfo().get("certSubjectDn"));
                    return null;
                });
        bridge[0] = new RSKSWFinCertManager(RuntimeEnvironment.getApplication(), webView, listener);

        bridge[0].success("{\"cmd\":\"GET_CERT_INFO\",\"certSeqNum\":7,\"certSubjectDn\":\"cn=Hong,o=yessign,c=kr\"}");
        bridge[0].fail("{\"code\":-3001,\"message\":\"user cancel\"}");

        // The listener runs inside success and fail themselves, in call order, with no looper
        // idle, and successGetCertInfo already sees the kept info.
        assertEquals(Arrays.asList("cn=Hong,o=yessign,c=kr", "-3001 user cancel"), seen);
    }
}
