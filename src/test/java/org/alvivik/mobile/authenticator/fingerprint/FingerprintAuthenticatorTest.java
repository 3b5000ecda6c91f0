/*
 * Tests FingerManager's register, authenticate and deregister flows against Robolectric's
 * fingerprint manager shadow. Each flow opens its dialog and waits for a touch. touch makes the
 * shadow succeed or fail, then runs the main looper so the result message reaches handler.
 * register keeps the token from its result, and later calls check that they give it back. setUp
 * installs the keystore provider, grants the fingerprint permission, makes the keyguard secure and
 * gives the sensor hardware and one enrolled fingerprint.
 */
package org.alvivik.mobile.authenticator.fingerprint;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.app.KeyguardManager;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import java.security.KeyStore;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowFingerprintManager;
import org.robolectric.shadow.api.Shadow;

import host.AndroidKeyStoreProvider;

/** FingerManager register / authenticate / revoke with Robolectric's fingerprint shadow as the sensor. */
@RunWith(RobolectricTestRunner.class)
public class FingerprintAuthenticatorTest {

    private final List<Bundle> results = new ArrayList<>();
    private final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            results.add(msg.getData());
        }
    };
    private FragmentActivity activity;
    private ShadowFingerprintManager sensor;

    @Before
    public void setUp() {
        AndroidKeyStoreProvider.install();
        activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.USE_FINGERPRINT);
        // A secure lock screen, detected hardware and one enrolled fingerprint.
        // rsaKeyWithoutAnEnrolledFingerprintGivesTheInitResult sets the count to 0 to get its
        // other result.
        shadowOf(activity.getSystemService(KeyguardManager.class)).setIsKeyguardSecure(true);
        sensor = Shadow.extract(activity.getSystemService(Context.FINGERPRINT_SERVICE));
        sensor.setIsHardwareDetected(true);
        sensor.setDefaultFingerprints(1);
    }

    private Bundle touch(boolean match, long waitMs) {
        // The list is cleared first, so the return holds only this touch's result; null means no
        // message arrived in time.
        results.clear();
        if (match) {
            sensor.authenticationSucceeds();
        } else {
            sensor.authenticationFails();
        }
        // idleFor moves the looper clock ahead by waitMs and runs what falls due; with 0 it runs
        // only tasks already due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(waitMs));
        return results.isEmpty() ? null : results.get(0);
    }

    private String register() {
        new FingerManager(activity, handler).fingerprintReg();
        // Registration shows its dialog at once, before any touch.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // After the touch, registration gets 500 ms of looper time, while authentication gets only
        // the tasks already due.
        Bundle reg = touch(true, 500);
        assertEquals("000", reg.getString("resultCode"));
        return reg.getString("authToken");
    }

    @Test
    public void registerThenAuthenticateGivesTheSameToken() {
        String token = register();
        assertEquals(64, token.length());

        new FingerManager(activity, handler).fingerprintAuth();
        Bundle auth = touch(true, 0);
        assertEquals("000", auth.getString("resultCode"));
        assertEquals(token, auth.getString("authToken"));
        // A successful authentication closes the dialog.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void revokeRemovesTheKeyAndTheToken() throws Exception {
        register();

        new FingerManager(activity, handler).fingerprintDeReg();
        // Deregistering also waits for a touch and answers 000.
        assertEquals("000", touch(true, 500).getString("resultCode"));
        // Afterwards the key alias is gone from AndroidKeyStore and the stored token reads back as
        // the null default.
        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        keyStore.load(null);
        assertFalse(keyStore.containsAlias(FingerManager.getKeyStoreKeyName()));
        assertEquals(null, FingerManager.getSharedPreferenceDAO().read(FingerManager.getSharedPreferenceKeyName(), null));

        results.clear();
        // With the key removed, authentication answers 399 after one idle, with no touch.
        new FingerManager(activity, handler).fingerprintAuth();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("399", results.get(0).getString("resultCode"));
    }

    @Test
    public void failedFingerprintShowsTheFailureAndWaitsForAnotherTouch() {
        String token = register();

        new FingerManager(activity, handler).fingerprintAuth();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // A failed touch sends no message, and the same dialog shows the failure text.
        assertEquals(null, touch(false, 0));
        TextView message = dialog.findViewById(R.id.kftc_bio_finger_text_message);
        assertEquals(activity.getString(R.string.kftc_bio_finger_dialog_fail), message.getText().toString());

        // After 500 ms more the text returns to the normal prompt, and a matching touch then
        // authenticates on the same dialog.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(activity.getString(R.string.kftc_bio_finger_dialog_content), message.getText().toString());
        Bundle auth = touch(true, 0);
        assertEquals(token, auth.getString("authToken"));
    }

    @Test
    public void failedFingerprintDuringRegistrationKeepsItsKey() {
        new FingerManager(activity, handler).fingerprintReg();
        // A failed touch during registration sends nothing, and the next good touch still
        // completes it. Authentication then gives the same token, so the key made before the
        // failure was kept.
        assertEquals(null, touch(false, 500));
        String token = touch(true, 500).getString("authToken");

        new FingerManager(activity, handler).fingerprintAuth();
        assertEquals(token, touch(true, 0).getString("authToken"));
    }

    @Test
    public void rsaKeyWithoutAnEnrolledFingerprintGivesTheInitResult() {
        // With no enrolled fingerprint, generateRsaKey leaves no public key. Its result code 303
        // is seen only after idling.
        sensor.setDefaultFingerprints(0);
        FingerManager manager = new FingerManager(activity, handler);
        manager.generateRsaKey();
        assertEquals(null, manager.getRsaPubKey());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("303", results.get(0).getString("resultCode"));
    }
}
