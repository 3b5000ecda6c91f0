/*
 * Drives CertPlugin on the web screen and reads each answer from the last JavaScript the WebView
 * evaluated. setUp starts the screen through WebScreenTestKt and takes the instance PluginManager
 * holds, and tearDown ends the screen. The activated path is reached by writing the plugin's
 * private fields by reflection and then calling PermissionGrantCallback.onGranted(), which
 * continues the job. These tests call it with request code 0 for listing and 1 for deleting.
 */
package lina.channel.ldc.app.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.WebView;

import com.dalleria.ksw.CertFixture;
import com.dalleria.ksw.RSKSWCertManager;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import lina.channel.app.ui.web.WebScreenTestKt;
import lina.channel.ldc.app.R;
import lina.channel.ldc.app.manager.PluginManager;
import lina.channel.ldc.app.ui.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.lang.reflect.Field;

/**
 * CertPlugin as the page meets it: refused while the library is not activated, and its list and
 * delete jobs past the licence check (as the storage-permission grant continues them).
 */
@RunWith(RobolectricTestRunner.class)
public class CertPluginTest {
    private MainActivity activity;
    private WebView webView;
    private CertPlugin plugin;

    /** The web screen, and the CertPlugin that PluginManager holds for its page. */
    @Before
    public void setUp() throws Exception {
        activity = WebScreenTestKt.startWebScreen().getFirst();
        webView = activity.findViewById(R.id.webview);
        plugin = (CertPlugin) PluginManager.getPlugin(CertPlugin.class.getName());
    }

    @After
    public void tearDown() {
        WebScreenTestKt.endWebScreen(); // MainActivity's onDestroy tears its plugins down
    }

    /** The JSON the last callback handed to the page function name. */
    private JsonObject answer(String name) {
        // A callback may still be queued on the main looper, so the looper is drained before the
        // last script is read.
        shadowOf(Looper.getMainLooper()).idle();
        String js = shadowOf(webView).getLastEvaluatedJavascript();
        assertTrue(js, js.startsWith("javascript:" + name + "("));
        // The offset 12 is the length of "javascript:" (11) plus the opening parenthesis, and the
        // last character dropped is the closing one; for name "onList", substring(18, length - 1)
        // leaves just the JSON object.
        return JsonParser.parseString(js.substring(name.length() + 12, js.length() - 1)).getAsJsonObject();
    }

    /** What the plugin holds once past the licence check (the check keeps it from getting there). */
    private void pastTheCheck(String field, Object value) throws Exception {
        Field f = CertPlugin.class.getDeclaredField(field);
        f.setAccessible(true);
        f.set(plugin, value);
    }

    @Test
    public void refusesEveryJobWhileNotActivated() {
        plugin.getCertList("onList");
        // While the library is not activated, the list job answers through the page callback, but
        // signCert and checkCertPassword return straight to the caller: an empty string and the
        // same -8013 code.
        assertEquals("-8013", answer("onList").get("").getAsString());
        assertEquals("", plugin.signCert("{}"));
        assertEquals("-8013", plugin.checkCertPassword("{}"));
    }

    @Test
    public void listsTheCertificatesForThePageOncePermitted() throws Exception {
        // Writing certManager and pendingCallbackId gives the plugin the state it would hold past
        // the licence check.
        pastTheCheck("certManager", RSKSWCertManager.getInstance(activity));
        pastTheCheck("pendingCallbackId", "onList");
        new PermissionGrantCallback(0, plugin, "onList").onGranted();
        // With no certificate installed, the answer still carries an array, and it is empty.
        assertEquals(0, answer("onList").getAsJsonArray("").size());

        // Two certificates are installed with different second arguments; the loop below adds up
        // their expiredImg values.
        new CertFixture("Hong", 365).install(activity);
        new CertFixture("Old", -1).install(activity);
        new PermissionGrantCallback(0, plugin, "onList").onGranted();
        JsonObject list = answer("onList");
        assertEquals(2, list.getAsJsonArray("").size());
        int expired = 0;
        for (int i = 0; i < 2; i++) {
            JsonObject cert = list.getAsJsonArray("").get(i).getAsJsonObject();
            // The subject is matched by pattern because this test does not fix the order of the
            // array.
            assertTrue(cert.get("subjectName").getAsString().matches("cn=(Hong|Old),ou=TEST,ou=personal,o=yessign,c=KR"));
            assertEquals("yessign", cert.get("issuerName").getAsString());
            assertEquals("개인 범용", cert.get("policy").getAsString());
            expired += cert.get("expiredImg").getAsInt();
        }
        // Only the sum is checked, so whichever certificate comes first, the values must add up to
        // -1 (for example 0 and -1).
        assertEquals(-1, expired);
    }

    @Test
    public void deletesTheNamedCertificateOncePermitted() throws Exception {
        // install returns the certificate's directory, which the delete job must remove.
        File dir = new CertFixture("Kim", 30).install(activity);
        pastTheCheck("certManager", RSKSWCertManager.getInstance(activity));
        pastTheCheck("pendingCallbackId", "onDelete");
        // subjectName is the field that picks which certificate the delete job removes.
        pastTheCheck("subjectName", "cn=Kim,ou=TEST,ou=personal,o=yessign,c=KR");
        new PermissionGrantCallback(1, plugin, "onDelete").onGranted();
        // The answer's content is not checked; answer() still fails unless the callback was
        // called.
        answer("onDelete");
        assertFalse(dir.exists());
    }
}
