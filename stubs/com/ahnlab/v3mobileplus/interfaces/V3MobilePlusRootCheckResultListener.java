// Stand-in for the anti-malware scanner SDK: the result of a root / integrity check.
package com.ahnlab.v3mobileplus.interfaces;

public interface V3MobilePlusRootCheckResultListener {
    void onScanResult(int integrityCheckResult, int realTimeScanStatus, String malwareVerificationResultString,
                      int malwareRealTimeScanResult);
}
