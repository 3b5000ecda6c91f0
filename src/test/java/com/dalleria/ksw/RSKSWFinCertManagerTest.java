package com.dalleria.ksw;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.provider.Settings;
import android.webkit.WebView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** The FinCert web bridge: the page's init call goes on to the FinCert SDK, its failure back to the app. */
@RunWith(RobolectricTestRunner.class)
public class RSKSWFinCertManagerTest {

    @Test
    public void handsInitToTheSdkAndItsFailureToTheApp() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4");
        WebView webView = new WebView(app);
        List<RSKSWException> failures = new ArrayList<RSKSWException>();
        RSKSWFinCertListener listener = (RSKSWFinCertListener) java.lang.reflect.Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class<?>[] { RSKSWFinCertListener.class }, (proxy, method, args) -> {
                    if (method.getName().equals("fail"))
                        failures.add((RSKSWException) args[0]);
                    return null;
                });
        RSKSWFinCertManager bridge = new RSKSWFinCertManager(app, webView, listener);

        bridge.initSdk("{\"orgCode\":\"T1\"}");
        shadowOf(Looper.getMainLooper()).idle();
        String js = shadowOf(webView).getLastEvaluatedJavascript();
        assertTrue(js, js.startsWith("callFinCert(\"INIT\", '"));
        JSONObject param = new JSONObject(js.substring(21, js.length() - 2).replace("\\\"", "\""));
        assertEquals("T1", param.getString("orgCode"));
        assertEquals(app.getPackageName(), param.getString("clientOrigin"));
        assertEquals("ANDROID", param.getString("clientType"));
        assertEquals("a1b2c3d4", param.getString("uniqVal"));

        bridge.fail("{\"code\":-3001,\"message\":\"user cancel\"}");
        assertEquals(1, failures.size());
        assertEquals(-3001, failures.get(0).errorCode);
        assertEquals("user cancel", failures.get(0).getMessage());
    }
}
