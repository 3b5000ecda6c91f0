/*
 * Prepares the Robolectric application before a test builds MainActivity. It registers a binder
 * for one service component, installs one package in the shadow package manager and gives
 * lina.api.url a default. Tests call prepare() once, before the activity is built.
 */
package lina.channel.ldc.app

import android.content.ComponentName
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.os.Handler
import android.os.Looper
import android.os.Messenger
import com.ahnlab.v3mobileplus.interfaces.V3MobilePlusCtl
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

// The device the tests' MainActivity runs on: the security scanner app installed (else the splash shows its
// install dialog), and the app's API client pointed at this machine (nothing listens on the port unless a test
// starts the version API stand-in there), and Firebase's session service, which the app binds when it comes to the
// front, taking its messages (Robolectric hands the client of a service it doesn't know a null binder).
internal object TestDevice {
    fun prepare() {
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).setComponentNameAndServiceForBindService(
            ComponentName(app, "com.google.firebase.sessions.SessionLifecycleService"), Messenger(Handler(Looper.getMainLooper())).binder)
        shadowOf(app.packageManager)
            .installPackage(PackageInfo().apply {
                packageName = V3MobilePlusCtl.SCANNER_PACKAGE
                applicationInfo = ApplicationInfo().apply { packageName = V3MobilePlusCtl.SCANNER_PACKAGE }
            })
        // The default is set only when the property is absent, so a URL a test put there
        // beforehand stays; a test may still overwrite it afterwards, as StartTest does.
        if (System.getProperty("lina.api.url") == null) System.setProperty("lina.api.url", "http://127.0.0.1:9/")
    }
}
