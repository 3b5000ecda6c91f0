/*
 * Drives the pattern authenticator under Robolectric by touching its view. NewPatternManager is
 * embedded in a plain FragmentActivity, while PatternManager and the FIDO manager start
 * KFTCPatternActivity, and draw turns node indices into a drag. Results arrive as Messages on the
 * main looper: resultHandler collects their data bundles and uiHandler their what codes, so every
 * check comes after idling. The keystore entries and preference values named after the organ and
 * service codes carry registrations between calls within a test. setUp removes this organ's
 * keystore entries first.
 */
package org.alvivik.mobile.authenticator;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import java.util.ArrayList;
import java.util.List;

import kr.or.alvivik.openauth.KFTCBioOpenManager;
import org.alvivik.mobile.authenticator.data.source.AndroidKeyStoreDAO;
import org.alvivik.mobile.authenticator.ui.activity.KFTCPatternActivity;
import org.alvivik.mobile.data.source.SharedPreferenceDAO;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import host.AndroidKeyStoreProvider;
import server.FidoAuthServer;

/** Pattern register / authenticate, drawn on the pattern view as a user would. */
@RunWith(RobolectricTestRunner.class)
public class PatternAuthenticatorTest {

    /**
     * These codes go into stored names. For service 0012 the key alias is fido_12345_0012_fidoKey
     * and the token's preference key is fido_12345_0012patternFidoToken.
     */
    private static final String ORGAN = "12345";
    private static final String SVC = "001";

    /**
     * Holds result bundles in arrival order; the tests read results.get(0) as the outcome.
     */
    private final List<Bundle> results = new ArrayList<>();
    /**
     * Holds the what codes of UI messages. register expects 1 after the first drawing, and a
     * differing second drawing adds 3.
     */
    private final List<Integer> uiCodes = new ArrayList<>();
    private final Handler resultHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            results.add(msg.getData());
        }
    };
    private final Handler uiHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            uiCodes.add(msg.what);
        }
    };
    private FragmentActivity host;
    /**
     * A test may change these before calling embedded, which reads them at construction. JUnit
     * builds a new instance per test, so each test starts again from fido and 001.
     */
    private String useMode = "fido";
    private String svc = SVC;

    @Before
    public void setUp() throws Exception {
        AndroidKeyStoreProvider.install();
        // Removes every keystore alias starting with fido_12345, so each test starts with nothing
        // registered for this organ.
        new AndroidKeyStoreDAO().removeEntryStartWith("fido_" + ORGAN);
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        // a device has an ANDROID_ID; Robolectric leaves it unset
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");
        // A bare FragmentActivity whose content is a FrameLayout carrying the container id, so the
        // embedded screen has a place in a laid-out window.
        host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        FrameLayout container = new FrameLayout(host);
        container.setId(R.id.kftc_pattern_fragment_container);
        host.setContentView(container);
    }

    /** The embedded pattern screen, as KFTCBioOpenPatternActivity.patternInit builds it. */
    private NewPatternManager embedded() {
        // setNodePolicy(3, 3, 4) gives the 3x3 grid that draw assumes and the four-node minimum
        // that patternShorterThanTheMinimumIsNotTaken hits. The 5 matches the denominator in the
        // (1/5) failure label.
        NewPatternManager manager = new NewPatternManager(host, resultHandler, useMode, ORGAN, svc, 5, true,
                new AuthenticatorBuilder().setNodePolicy(3, 3, 4), host, uiHandler);
        // The looper is idled so the screen is added and laid out before draw reads the view's
        // size.
        idle();
        return manager;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Drags a finger over the given nodes (row-major on the 3x3 grid). */
    private static void draw(View root, int... nodes) {
        View view = root.findViewById(R.id.kaa_pattern_view);
        // Each cell is a third of the view, and node n sits at column n % 3 and row n / 3. For
        // example, node 5 is at column 2, row 1, and is touched at (2.5 cw, 1.5 ch), the cell's
        // center.
        float cw = view.getWidth() / 3f, ch = view.getHeight() / 3f;
        assertTrue("pattern view laid out", cw > 0);
        long t = SystemClock.uptimeMillis();
        for (int i = 0; i < nodes.length; i++) {
            // The first point is DOWN, the last UP and the rest MOVE; a single node would get DOWN
            // only and no UP.
            int action = i == 0 ? MotionEvent.ACTION_DOWN
                    : i == nodes.length - 1 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            // All events share one downTime and step 10 ms apart, so they form one continuous
            // gesture.
            MotionEvent e = MotionEvent.obtain(t, t + 10L * i, action,
                    (nodes[i] % 3 + 0.5f) * cw, (nodes[i] / 3 + 0.5f) * ch, 0);
            view.dispatchTouchEvent(e);
            e.recycle();
        }
        // The looper is idled so messages the drawing posted reach the handlers before the caller
        // checks the lists.
        idle();
    }

    private byte[] register(int... nodes) {
        NewPatternManager manager = embedded();
        manager.patternReg();
        draw(host.getWindow().getDecorView(), nodes);
        // The first drawing only asks for the pattern again and sends UI code 1.
        assertEquals("second drawing asked", List.of(1), uiCodes);
        draw(host.getWindow().getDecorView(), nodes);
        // The second, matching drawing gives exactly one result with code 000 and leaves the
        // manager enrolled.
        assertEquals(1, results.size());
        assertEquals("000", results.get(0).getString("resultCode"));
        assertTrue(manager.innerIsEnrollment());
        byte[] token = results.get(0).getByteArray("resultData");
        // The lists are cleared so a second register in the same test again sees uiCodes equal to
        // [1].
        results.clear();
        uiCodes.clear();
        return token;
    }

    @Test
    public void secondDrawingThatDiffersStartsTheRegistrationOver() {
        NewPatternManager manager = embedded();
        manager.patternReg();
        View root = host.getWindow().getDecorView();
        // The two drawings differ (0,1,2,5,8 then 0,3,6,7,8), so code 3 follows code 1 and there
        // is no result and no enrollment.
        draw(root, 0, 1, 2, 5, 8);
        draw(root, 0, 3, 6, 7, 8);
        assertEquals(List.of(1, 3), uiCodes);
        assertTrue(results.isEmpty());
        assertTrue(!manager.innerIsEnrollment());

        // Without a new patternReg call, the next pair of drawings is taken as a fresh first and
        // second, and the registration completes.
        draw(root, 6, 4, 2, 5);
        draw(root, 6, 4, 2, 5);
        assertEquals("000", results.get(0).getString("resultCode"));
    }

    @Test
    public void aServiceWhoseCodeBeginsAnothersLeavesTheOthersKey() throws Exception {
        // Service code 0012 begins with 001. It is registered first, then 001 is registered, and
        // forcing 001's deregistration must leave 0012's key alias and pattern token in place.
        svc = SVC + "2";
        register(0, 1, 2, 5);
        svc = SVC;
        register(0, 1, 2, 5);
        assertTrue(new AndroidKeyStoreDAO().containsAlias("fido_" + ORGAN + "_" + SVC + "2_fidoKey"));
        // This builds a new embedded manager for service 001, since svc is back to SVC.
        embedded().patternDeRegForce();
        assertTrue(new AndroidKeyStoreDAO().containsAlias("fido_" + ORGAN + "_" + SVC + "2_fidoKey"));
        assertTrue(!new SharedPreferenceDAO(host).read("fido_" + ORGAN + "_" + SVC + "2patternFidoToken", "").isEmpty());
    }

    @Test
    public void aPatternRegisteredForAnotherUseCountsAsEnrolled() {
        // With use mode bio, register's own checks must still pass: result 000 and an enrolled
        // manager.
        useMode = "bio";
        register(0, 1, 2, 5);
    }

    @Test
    public void patternShorterThanTheMinimumIsNotTaken() {
        embedded().patternReg();
        View root = host.getWindow().getDecorView();
        // Three nodes are one below the minimum of four. The label shows the minimum-nodes message
        // formatted with 4, and neither handler gets a message.
        draw(root, 0, 1, 2);
        TextView label = root.findViewById(R.id.kaa_pattern_label);
        assertEquals(host.getString(R.string.pattern_ex_min_nodes, 4), label.getText().toString());
        assertTrue(uiCodes.isEmpty());
        assertTrue(results.isEmpty());
    }

    @Test
    public void authenticateOnThePatternScreen() {
        // The token from register is what authentication must give back.
        byte[] token = register(0, 4, 8, 7);

        // PatternManager opens KFTCPatternActivity by intent instead of embedding it. The test
        // takes that intent from the host's started activities and builds the screen itself.
        new PatternManager(host, resultHandler, "fido", ORGAN, SVC, 5, true,
                new AuthenticatorBuilder().setNodePolicy(3, 3, 4)).patternAuth();
        Intent intent = shadowOf(host).getNextStartedActivity();
        assertEquals(KFTCPatternActivity.class.getName(), intent.getComponent().getClassName());
        // a screen closed at once ends without a crash; a recreated one takes up its restored fragment
        Robolectric.buildActivity(KFTCPatternActivity.class, intent).create().destroy();
        KFTCPatternActivity screen = Robolectric.buildActivity(KFTCPatternActivity.class, intent).setup().recreate().get();
        View root = screen.getWindow().getDecorView();

        // A drawing with 5 in place of 7 counts as the first failure: the label adds (1/5) and no
        // result is sent.
        draw(root, 0, 4, 8, 5);
        TextView label = root.findViewById(R.id.kaa_pattern_label);
        assertEquals(screen.getString(R.string.pattern_ex_not_match) + " (1/5)", label.getText().toString());
        assertTrue(results.isEmpty());

        // The right pattern gives 000 with the same bytes that register returned, and the screen
        // finishes.
        draw(root, 0, 4, 8, 7);
        assertEquals("000", results.get(0).getString("resultCode"));
        assertArrayEquals(token, results.get(0).getByteArray("resultData"));
        assertTrue(screen.isFinishing());
    }

    /** Draws on the pattern screen that the FIDO SDK started through PatternManager. */
    private static void drawOnStartedScreen(int... nodes) {
        // Each call removes one started intent, so the registration, drawn twice, must have
        // started the screen twice.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        draw(Robolectric.buildActivity(KFTCPatternActivity.class, intent).setup().get().getWindow().getDecorView(), nodes);
    }

    /**
     * Site, service and tech codes are the same for every request; only the transaction id varies.
     */
    private static Bundle fidoRequest(String trid) {
        Bundle b = new Bundle();
        b.putString("DATA_KEY_SITE_CODE", "S0001");
        b.putString("DATA_KEY_SVC_CODE", "001");
        b.putString("DATA_KEY_AUTH_TECH_CODE", "121");
        b.putString("DATA_KEY_TRID", trid);
        return b;
    }

    @Test
    public void fidoPatternFactorRegistersAndAuthenticatesWithTheAuthServer() throws Exception {
        FidoAuthServer server = FidoAuthServer.start();
        // The property carries the auth server's URL during the test; finally clears it and stops
        // the server even if an assertion fails.
        System.setProperty("fido.auth.server", server.url());
        // AsyncTask work then runs at once on the calling thread, so registration's background
        // steps finish within idle.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        try {
            KFTCBioOpenManager fido = KFTCBioOpenManager.getInstance(RuntimeEnvironment.getApplication());
            // A one-element array lets the lambdas set the result code; only the code is kept, the
            // data is ignored.
            String[] code = new String[1];
            Bundle reg = fidoRequest("T00000000000000000001");
            reg.putString("DATA_KEY_REG_WAY_CODE", "01");
            fido.reqBioOpenReg(reg, (c, d) -> code[0] = c);
            idle();
            drawOnStartedScreen(0, 3, 6, 7, 8, 5);
            drawOnStartedScreen(0, 3, 6, 7, 8, 5);
            idle();
            assertEquals("0000", code[0]);

            Bundle auth = fidoRequest("T00000000000000000002");
            auth.putString("DATA_KEY_NEED_KEY", "N");
            auth.putString("DATA_KEY_AUTH_TYPE", "2");
            auth.putString("DATA_KEY_TRAN_EXIST", "N");
            code[0] = null;
            fido.reqBioOpenAuth(auth, (c, d) -> code[0] = c);
            idle();
            drawOnStartedScreen(0, 3, 6, 7, 8, 5);
            // the authentication signs and sends on a pool thread
            for (int i = 0; i < 500 && code[0] == null; i++) {
                // This polls for up to 500 rounds of idle plus a 10 ms sleep, at least five
                // seconds, until the callback sets the code.
                idle();
                Thread.sleep(10);
            }
            assertEquals("0000", code[0]);
        } finally {
            System.clearProperty("fido.auth.server");
            server.stop();
        }
    }
}
