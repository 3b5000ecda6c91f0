package lina.channel.ldc.app

import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import com.ahnlab.v3mobileplus.interfaces.V3MobilePlusCtl
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

// The device the tests' MainActivity runs on: the security scanner app installed (else the splash shows its
// install dialog), and the app's API client pointed at this machine (nothing listens on the port unless a test
// starts the version API stand-in there).
internal object TestDevice {
    fun prepare() {
        shadowOf(RuntimeEnvironment.getApplication().packageManager)
            .installPackage(PackageInfo().apply {
                packageName = V3MobilePlusCtl.SCANNER_PACKAGE
                applicationInfo = ApplicationInfo().apply { packageName = V3MobilePlusCtl.SCANNER_PACKAGE }
            })
        if (System.getProperty("lina.api.url") == null) System.setProperty("lina.api.url", "http://127.0.0.1:9/")
    }
}
