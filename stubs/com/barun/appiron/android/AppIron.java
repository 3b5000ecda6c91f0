// Stand-in for the app-integrity service SDK and its server (a service that can't be had here): it measures
// this app's installed package (a SHA-256 of its package name and signatures) and answers with a new session id
// and a token made from it (the server address is not contacted), or fails with AppIronException when it can't.
package com.barun.appiron.android;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import java.security.MessageDigest;
import java.util.UUID;

public class AppIron {

    private static AppIron instance;
    private final Context context;

    private AppIron(Context context) {
        this.context = context.getApplicationContext();
    }

    public static synchronized AppIron getInstance(Context context) {
        if (instance == null || instance.context != context.getApplicationContext()) {
            instance = new AppIron(context);
        }
        return instance;
    }

    public Result authenticateApp(String url, int timeoutSec) throws AppIronException {
        if (timeoutSec <= 0) {
            throw new AppIronException(1101, "timed out");
        }
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(),
                    PackageManager.GET_SIGNATURES);
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            digest.update(info.packageName.getBytes("UTF-8"));
            if (info.signatures != null) {
                for (Signature s : info.signatures) {
                    digest.update(s.toByteArray());
                }
            }
            StringBuilder token = new StringBuilder();
            for (byte b : digest.digest()) {
                token.append(String.format("%02x", b));
            }
            return new Result(UUID.randomUUID().toString(), token.toString());
        } catch (Exception e) {
            throw new AppIronException(1102, e.toString());
        }
    }

    public static class Result {
        public final String sessionId;
        public final String token;

        Result(String sessionId, String token) {
            this.sessionId = sessionId;
            this.token = token;
        }

        public String getSessionId() {
            return sessionId;
        }

        public String getToken() {
            return token;
        }
    }
}
