/*
 * Runs the FIDO registration, OTP, authentication and deregistration jobs of KFTCBioOpenManager
 * under Robolectric, against the FidoAuthServer that setUp starts and publishes through the
 * fido.auth.server property. Each test builds request Bundles with request and auth and passes a
 * job to call or withFinger. Those helpers install a listener that stores the answer code and
 * Bundle in a Result, then poll in await until the code is set. setUp must come first: it installs
 * the key store provider, starts the server and makes AsyncTasks run inline, and tearDown undoes
 * the property and the server. tridSeq keeps every request's transaction id distinct across all
 * tests.
 */
package kr.or.alvivik.openauth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import androidx.fragment.app.FragmentActivity;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowFingerprintManager;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.concurrent.locks.LockSupport;
import java.util.function.Consumer;

import host.AndroidKeyStoreProvider;
import org.alvivik.mobile.authenticator.AuthenticatorBuilder;
import server.FidoAuthServer;

/** The FIDO jobs through KFTCBioOpenManager, as FidoPlugin calls it, against the auth server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class KFTCBioOpenManagerTest {
    /**
     * The PIN used for every successful registration and authentication; the wrong-PIN test
     * compares against a different six digits.
     */
    private static final byte[] PIN = "123456".getBytes(StandardCharsets.UTF_8);
    /**
     * Static and never reset, so transaction ids stay distinct for the whole JVM run, not just one
     * test.
     */
    private static int tridSeq;

    private Application app;
    private FidoAuthServer server;
    /**
     * Fetched through getInstance in setUp, so every test drives the instance that getInstance
     * returns for this application.
     */
    private KFTCBioOpenManager manager;

    /**
     * The fields are volatile because the listener may run on a pool thread while the test thread
     * polls code in await.
     */
    private static final class Result {
        volatile String code;
        volatile Bundle data;
    }

    @Before
    public void setUp() throws Exception {
        AndroidKeyStoreProvider.install();
        server = FidoAuthServer.start();
        System.setProperty("fido.auth.server", server.url());
        // the host's scheduler: AsyncTasks run where they are started (SystemClock.sleep does not wait here)
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        app = RuntimeEnvironment.getApplication();
        manager = KFTCBioOpenManager.getInstance(app);
    }

    @After
    public void tearDown() {
        // Clears what the pattern test left in KFTCBioOpenPatternActivity, so later tests start
        // without that finished host activity.
        KFTCBioOpenPatternActivity.setActivity(null);
        System.clearProperty("fido.auth.server");
        // Stopped after the property is cleared, so no later lookup of fido.auth.server can reach
        // a stopped server.
        server.stop();
    }

    /**
     * The listener exists before the job starts, because with inline AsyncTasks a job may answer
     * before accept returns; await then returns at once.
     */
    private Result call(Consumer<OnCompleteListener> job) {
        Result result = new Result();
        job.accept((code, data) -> {
            result.code = code;
            result.data = data;
        });
        await(result);
        return result;
    }

    /** Until the answer arrives: authentication signs and sends on a pool thread. */
    private static void await(Result result) {
        // At most 500 rounds of about 10 ms, roughly five seconds; on timeout code stays null and
        // the caller's assertEquals or data access fails.
        for (int i = 0; i < 500 && result.code == null; i++) {
            // Runs anything the manager posted to the main thread, which is where answers from
            // background work reach the listener.
            shadowOf(Looper.getMainLooper()).idle();
            LockSupport.parkNanos(10_000_000L);
        }
    }

    /**
     * The fields every job needs; the id is T followed by the counter zero-padded to 20 digits, so
     * the first call gives a 21-character id ending in 1.
     */
    private static Bundle request(String tech) {
        Bundle b = new Bundle();
        b.putString("DATA_KEY_SITE_CODE", "S0001");
        b.putString("DATA_KEY_SVC_CODE", "001");
        b.putString("DATA_KEY_AUTH_TECH_CODE", tech);
        b.putString("DATA_KEY_TRID", String.format("T%020d", ++tridSeq));
        return b;
    }

    /**
     * pin is null for the pattern and fingerprint jobs, whose input comes from their own screens
     * instead of the Bundle.
     */
    private static Bundle auth(String tech, byte[] pin) {
        Bundle b = request(tech);
        b.putString("DATA_KEY_NEED_KEY", "N");
        b.putString("DATA_KEY_AUTH_TYPE", "2");
        b.putString("DATA_KEY_TRAN_EXIST", "N");
        b.putByteArray("DATA_KEY_PIN", pin);
        return b;
    }

    /**
     * Registers tech code 116 with PIN; most tests call it only as setup and ignore its Result.
     */
    private Result registerPin() {
        Bundle b = request("116");
        b.putString("DATA_KEY_REG_WAY_CODE", "01");
        b.putByteArray("DATA_KEY_PIN", PIN);
        return call(l -> manager.reqBioOpenReg(b, l));
    }

    /**
     * The site-and-service overload answers with the registrations in use as a JSON array string,
     * or null when nothing is registered.
     */
    private String inUse() {
        Bundle b = new Bundle();
        b.putString("DATA_KEY_SITE_CODE", "S0001");
        b.putString("DATA_KEY_SVC_CODE", "001");
        return call(l -> manager.getOpenPhoneInfo(b, l)).data.getString("DATA_KEY_AUTH_TECH_LIST_IN_USE");
    }

    @Test
    public void statusListsTheDeviceAndItsRegistrations() throws Exception {
        // The overload without site and service reports the device itself: a 64-character device
        // id and the supported tech codes.
        Result r = call(l -> manager.getOpenPhoneInfo(l));
        assertEquals("0000", r.code);
        assertEquals(64, r.data.getString("DATA_KEY_DEVICE_ID").length());
        assertTrue(Arrays.asList(r.data.getStringArray("DATA_KEY_AUTH_TECH_LIST")).contains("116"));

        registerPin();
        // After one PIN registration the first entry is tech 116 with no failed attempts counted
        // yet.
        JSONArray inUse = new JSONArray(inUse());
        assertEquals(116, inUse.getJSONObject(0).getInt("authTechCode"));
        assertEquals(0, inUse.getJSONObject(0).getInt("errCount"));
    }

    @Test
    public void pinRegistration() {
        Result r = registerPin();
        assertEquals("0000", r.code);
        // A successful registration answers with a 64-character token and the user's public key.
        assertEquals(64, r.data.getString("DATA_KEY_REG_TOKEN").length());
        assertNotNull(r.data.getString("DATA_KEY_USER_PUBKEY"));
    }

    @Test
    public void otpIsTheTokenTheServerAccepts() {
        registerPin();
        Bundle otpReq = request("116");
        Result otp = call(l -> manager.getBioOpenOTP(otpReq, l));
        assertEquals("0000", otp.code);
        assertEquals(8, otp.data.getString("DATA_KEY_AUTH_TOKEN").length());

        Bundle a = auth("116", PIN);
        // Reusing the OTP request's transaction id makes the authentication answer carry the same
        // 8-character token that getBioOpenOTP issued.
        a.putString("DATA_KEY_TRID", otpReq.getString("DATA_KEY_TRID"));
        Result r = call(l -> manager.reqBioOpenAuth(a, l));
        assertEquals("0000", r.code);
        assertEquals(otp.data.getString("DATA_KEY_AUTH_TOKEN"), r.data.getString("DATA_KEY_AUTH_TOKEN"));
        assertNotNull(r.data.getString("DATA_KEY_USER_SIGN_DATA"));
    }

    @Test
    public void pinDeregistration() {
        registerPin();
        Bundle d = request("116");
        d.putByteArray("DATA_KEY_PIN", PIN);
        Result r = call(l -> manager.reqBioOpenDeReg(d, l));
        assertEquals("0000", r.code);
        assertEquals(8, r.data.getString("DATA_KEY_DEREG_TOKEN").length());
        // Once deregistered, authenticating with the right PIN gives -4002 instead of 0000.
        assertEquals("-4002", call(l -> manager.reqBioOpenAuth(auth("116", PIN), l)).code);
    }

    @Test
    public void revokeWithoutASessionIsACryptoError() throws Exception {
        // With no session id, the revoke task's result is a KFTCBioOpenExceptionCrypto object
        // returned by get, not an exception thrown.
        KFTCBioOpenManager.setSessionId(null);
        MsgProcessRevoke task = new MsgProcessRevoke(app, null);
        // Because the AsyncTask executor runs inline, execute has already finished when get is
        // called on the next line.
        task.execute(new Bundle());
        assertTrue(task.get() instanceof KFTCBioOpenExceptionCrypto);
    }

    @Test
    public void wrongPinCountsAndFiveFailuresLock() {
        registerPin();
        byte[] wrong = "654321".getBytes(StandardCharsets.UTF_8);
        // Each wrong PIN answers -4301 and the count rises 1, 2, 3, 4, 5; afterwards even the
        // right PIN gets -4303.
        for (int i = 1; i <= 5; i++) {
            Result r = call(l -> manager.reqBioOpenAuth(auth("116", wrong), l));
            assertEquals("-4301", r.code);
            assertEquals(Integer.toString(i), r.data.getString("DATA_KEY_AUTH_FAIL_COUNT"));
        }
        assertEquals("-4303", call(l -> manager.reqBioOpenAuth(auth("116", PIN), l)).code);
    }

    @Test
    public void serverRefusalCountsAFailure() {
        registerPin();
        Bundle a = auth("116", PIN);
        // A device id of 64 zeros makes the server refuse with -4422, and that refusal raises the
        // local failure count to 1 just as a wrong PIN does.
        a.putString("DATA_KEY_DEVICE_ID", "00".repeat(32));
        Result r = call(l -> manager.reqBioOpenAuth(a, l));
        assertEquals("-4422", r.code);
        assertEquals("1", r.data.getString("DATA_KEY_AUTH_FAIL_COUNT"));
    }

    @Test
    public void forcedDeregistrationDeletesLocally() {
        registerPin();
        // Tech 000 with DATA_KEY_FORCE Y and no transaction id answers 0000, after which
        // getOpenPhoneInfo lists no registration at all.
        Bundle d = request("000");
        d.remove("DATA_KEY_TRID");
        d.putString("DATA_KEY_FORCE", "Y");
        assertEquals("0000", call(l -> manager.reqBioOpenDeReg(d, l)).code);
        assertNull(inUse());
    }

    /** Drags a finger over the given nodes of the 3x3 pattern view. */
    private static void draw(FragmentActivity host, int... nodes) {
        // Idles first so the pattern fragment is attached and laid out before its size is read.
        shadowOf(Looper.getMainLooper()).idle();
        View view = host.findViewById(R.id.kaa_pattern_view);
        // Node n sits in column n % 3 and row n / 3; touches land at cell centres, so node 7 is at
        // (1.5 * cw, 2.5 * ch).
        float cw = view.getWidth() / 3f, ch = view.getHeight() / 3f;
        long t = SystemClock.uptimeMillis();
        for (int i = 0; i < nodes.length; i++) {
            // The first node is DOWN, the last UP and the rest MOVE, 10 ms apart; a single node
            // sends only DOWN.
            int action = i == 0 ? MotionEvent.ACTION_DOWN
                    : i == nodes.length - 1 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + 10L * i, action,
                    (nodes[i] % 3 + 0.5f) * cw, (nodes[i] / 3 + 0.5f) * ch, 0));
        }
        // Lets the view's handling of the finished gesture run before the caller continues.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void patternOnTheCallersScreenIsClosedWithItsResult() {
        // the pattern screen needs the device's id (Robolectric leaves ANDROID_ID unset)
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");
        // A plain FragmentActivity whose only view is the container with the id that
        // setPatternView's screen is placed into.
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        FrameLayout container = new FrameLayout(host);
        container.setId(R.id.kftc_pattern_fragment_container);
        host.setContentView(container);
        manager.setPatternView(host, new Handler(Looper.getMainLooper()), "S0001", "001",
                new AuthenticatorBuilder().setNodePolicy(3, 3, 4));

        Bundle reg = request("121");
        reg.putString("DATA_KEY_REG_WAY_CODE", "01");
        // Registration takes the same pattern 0, 4, 8, 7 twice, and authentication takes it once;
        // all drawing happens inside the job, before await.
        Result r = call(l -> {
            manager.reqBioOpenReg(reg, l);
            draw(host, 0, 4, 8, 7);
            draw(host, 0, 4, 8, 7);
        });
        assertEquals("0000", r.code);

        r = call(l -> {
            manager.reqBioOpenAuth(auth("121", null), l);
            draw(host, 0, 4, 8, 7);
        });
        assertEquals("0000", r.code);
        // Besides answering 0000, a successful authentication finishes the caller's host activity.
        assertTrue(host.isFinishing());
    }

    /**
     * Robolectric's shadow of the system FingerprintManager, so the tests can set its state and
     * make it report a match.
     */
    private ShadowFingerprintManager sensor() {
        return Shadow.extract(app.getSystemService(FingerprintManager.class));
    }

    /** The sensor: Robolectric's fingerprint shadow, with a finger enrolled and a secure lock screen. */
    private Result withFinger(Consumer<OnCompleteListener> job) {
        Result result = new Result();
        job.accept((code, data) -> {
            result.code = code;
            result.data = data;
        });
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(KFTCBioOpenFingerActivity.class.getName(), intent.getComponent().getClassName());
        Robolectric.buildActivity(KFTCBioOpenFingerActivity.class, intent).setup();
        sensor().authenticationSucceeds();
        await(result);
        return result;
    }

    @Test
    public void fingerprintRegisterAuthenticateDeregister() {
        // Permission, detected hardware, one enrolled finger and a secure lock screen: the device
        // state every fingerprint job here relies on.
        shadowOf(app).grantPermissions(Manifest.permission.USE_FINGERPRINT);
        sensor().setIsHardwareDetected(true);
        sensor().setDefaultFingerprints(1);
        shadowOf((KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE)).setIsKeyguardSecure(true);

        Bundle reg = request("100");
        reg.putString("DATA_KEY_REG_WAY_CODE", "01");
        Result r = withFinger(l -> manager.reqBioOpenReg(reg, l));
        assertEquals("0000", r.code);
        // The public key in the answer is the one KFTCBioOpenFingerActivity holds for the
        // registration just made.
        assertEquals(KFTCBioOpenFingerActivity.getPubkey(), r.data.getString("DATA_KEY_USER_PUBKEY"));

        assertEquals("0000", withFinger(l -> manager.reqBioOpenAuth(auth("100", null), l)).code);
        // Authentication and deregistration each open a fresh finger activity that is matched once
        // more.
        assertEquals("0000", withFinger(l -> manager.reqBioOpenDeReg(request("100"), l)).code);
    }
}
