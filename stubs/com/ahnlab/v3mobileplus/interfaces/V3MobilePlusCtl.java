// Stand-in for the anti-malware scanner SDK. The scanner is an app of its own on a device: this plain
// stand-in asks the package manager whether that app is installed and answers the scan and the root check
// through the listeners the app registers (a clean device: nothing found).
package com.ahnlab.v3mobileplus.interfaces;

import android.content.Context;
import android.content.pm.PackageManager;
import java.util.ArrayList;
import java.util.List;

public class V3MobilePlusCtl {

    /** The scanner app's package. */
    public static final String SCANNER_PACKAGE = "com.ahnlab.v3mobileplus";

    private static V3MobilePlusCtl instance;

    private final Context context;
    private final List<V3MobilePlusResultListener> resultListeners = new ArrayList<>();
    private final List<V3MobilePlusMalwareDetectListener> malwareListeners = new ArrayList<>();
    private final List<V3MobilePlusRootCheckResultListener> rootListeners = new ArrayList<>();
    private int introType;
    private boolean running;

    private V3MobilePlusCtl(Context context) {
        this.context = context;
    }

    public static synchronized V3MobilePlusCtl getInstance(Context context) {
        if (instance == null || instance.context != context) {
            instance = new V3MobilePlusCtl(context);
        }
        return instance;
    }

    public boolean isV3MobileInstalled() {
        try {
            context.getPackageManager().getPackageInfo(SCANNER_PACKAGE, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public boolean isV3MobileRunning(String licenseKey) {
        return running;
    }

    public void setIntroType(int type) {
        introType = type;
    }

    public void registerResultListener(V3MobilePlusResultListener l) {
        resultListeners.add(l);
    }

    public void unRegisterResultListener(V3MobilePlusResultListener l) {
        resultListeners.remove(l);
    }

    public void registerMalwareDetectListener(V3MobilePlusMalwareDetectListener l) {
        malwareListeners.add(l);
    }

    public void unRegisterMalwareDetectListener(V3MobilePlusMalwareDetectListener l) {
        malwareListeners.remove(l);
    }

    public void registerRootCheckResultListener(V3MobilePlusRootCheckResultListener l) {
        rootListeners.add(l);
    }

    public void unRegisterRootCheckResultListener(V3MobilePlusRootCheckResultListener l) {
        rootListeners.remove(l);
    }

    /** 1 starts the scanner, 2 stops it. 101: the scanner app is not installed. */
    public int RmCtlV3MobilePlus(int command, String licenseKey) {
        if (!isV3MobileInstalled()) {
            return 101;
        }
        if (command == 2) {
            running = false;
            return 0;
        }
        running = true;
        for (V3MobilePlusResultListener l : new ArrayList<>(resultListeners)) {
            l.OnV3MobilePlusStarted();
            l.OnV3MobilePlusStatus(1, "started");
        }
        return 0;
    }

    /** Opens the market page of the scanner app. */
    public void startProductMarketInstaller() {
        android.content.Intent intent = new android.content.Intent(android.content.Intent.ACTION_VIEW,
                android.net.Uri.parse("market://details?id=" + SCANNER_PACKAGE));
        intent.addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /** 0: the root checker may run. */
    public int checkRootCheckerPermission() {
        return 0;
    }

    public void requestRootCheckerPermission() {
    }

    /** A clean device: integrity intact, the real-time scan found nothing. */
    public void startRootcheck(int type) {
        for (V3MobilePlusRootCheckResultListener l : new ArrayList<>(rootListeners)) {
            l.onScanResult(0, 1, null, 0);
        }
    }
}
