package com.dalleria.ksw;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.webkit.WebView;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import host.AndroidKeyStoreProvider;

/** The FinCert web bridge as the page calls it; the library is not activated. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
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

    private String lastScript() {
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(webView).getLastEvaluatedJavascript();
    }

    @Test
    public void pageCallAnswersNotActivated() throws Exception {
        manager.issue("{\"orgCode\":\"TEST\"}");

        String script = lastScript();
        assertTrue(script, script.startsWith("callFinCert_fail('"));
        JSONObject error = new JSONObject(script.substring("callFinCert_fail('".length(), script.length() - 2).replace("\\\"", "\""));
        assertEquals(RSKSWDefine.ERR_NOT_ACTIVATED, error.getInt("code"));
        assertEquals(RSKSWDefine.ERR_NOT_ACTIVATED, manager.getError().errorCode);
    }

    /** Past the licence check: the page's renewal result, its simple-key token kept and handed to a signing. */
    @Test
    public void renewResultKeepsTheCertificateAndItsSimpleKeyToken() throws Exception {
        manager.success("{\"cmd\":\"RENEW\",\"certificate\":\"MIIBcert\",\"certSeqNum\":42,\"simpleKeyToken\":\"token-1\"}");
        assertEquals("MIIBcert", manager.getLastUsedCert());
        assertEquals(42, manager.getCertSeqNum());

        manager.regSimpleKeyToken("F");
        JSONObject param = new JSONObject(manager.setSignParam(RSKSWFinCertManager.CMS, "{\"simpleKeyType\":\"F\"}"));
        assertEquals("token-1", param.getString("simpleKeyToken"));
        assertEquals(42, param.getLong("certSeqNum"));
    }

    @Test
    public void certInfoFromThePageReachesTheListenerOnceItIsKept() throws Exception {
        final List<Object> seen = new ArrayList<>();
        final RSKSWFinCertManager[] holder = new RSKSWFinCertManager[1];
        holder[0] = new RSKSWFinCertManager(RuntimeEnvironment.getApplication(), webView, new RSKSWFinCertListener() {
            @Override public void fail(RSKSWException error) { seen.add(error); }
            @Override public void successInit() { }
            @Override public void successSign() { }
            @Override public void successMyDataSign() { }
            @Override public void successGetCertFromSign() { }
            @Override public void successGetCertInfo() { seen.add(holder[0].getCertInfo().get("certSubjectDn")); }
            @Override public void successRegSimpleKeyToken() { }
        });

        holder[0].success("{\"cmd\":\"GET_CERT_INFO\",\"certSeqNum\":7,\"certSubjectDn\":\"cn=Hong,o=yessign,c=kr\"}");

        assertEquals(Collections.singletonList("cn=Hong,o=yessign,c=kr"), seen);
    }
}
