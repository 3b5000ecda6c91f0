// Stand-in for the anti-malware scanner SDK (the scanner is an app of its own on a device): scan events.
package com.ahnlab.v3mobileplus.interfaces;

public interface V3MobilePlusResultListener {
    void OnV3MobilePlusStarted();

    void OnV3MobilePlusStatus(int status, String message);

    void OnPatchState(boolean aPatchState);
}
