/*
 * Gathers device, display, package and version facts through stateless helpers on a singleton
 * object; each call reads fresh from the Context or PackageManager it is given. Most methods log
 * through DebugLogger before doing their work. Failures in the signature lookup and the settings
 * launch are reported through CrashReporter instead of being thrown. runOnVersionChange is the
 * only method that keeps state between runs: it reads, then writes, a stored version name in the
 * storage reached through LinaApplication.getInstance().
 */
package unnamed

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Point
import android.net.Uri
import android.os.Build
import android.util.Base64
import android.util.DisplayMetrics
import android.util.TypedValue
import android.view.WindowManager
import android.view.WindowMetrics
import lina.channel.ldc.app.LinaApplication
import lina.channel.ldc.app.manager.CrashReporter
import lina.channel.ldc.app.manager.LogCategory
import lina.channel.ldc.app.manager.TransportException
import java.io.ByteArrayInputStream
import java.io.InputStream
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.security.cert.CertificateException
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate

object DeviceUtils {

    /**
     * Computed once, when the object is first initialized: true when Build.PRODUCT contains the
     * first decoded marker, or Build.HARDWARE contains either of the other two.
     */
    val isEmulator: Boolean = run {
        Build.PRODUCT.contains(TransportException.decodeString("")) || Build.HARDWARE.contains(TransportException.decodeString("")) || Build.HARDWARE.contains(TransportException.decodeString(""))
    }
    fun getDensityDpi(context: Context): Int {
        DebugLogger.checkDebugText(TransportException.decodeString(""))
        val metrics = DisplayMetrics()
        // The decoded service name must yield a WindowManager or the cast throws
        // ClassCastException; densityDpi is then read from its default display.
        val manager = context.getSystemService(LoadingDialog.decodeString("")) as WindowManager
        manager.defaultDisplay.getMetrics(metrics)
        DebugLogger.validateString(LoadingDialog.decodeString("") + metrics.densityDpi)
        return metrics.densityDpi
    }
    fun getSignatureHash(
        context: Context,
        uid: Int
    ): String? {
        DebugLogger.validateMessage(LoadingDialog.decodeString("") + uid)
        // Several packages can share one uid. Only the first one is hashed, and a uid with no
        // packages returns null before anything is logged or parsed.
        val pkgNames = context.packageManager.getPackagesForUid(uid)
        if (pkgNames == null) {
            return null
        }
        DebugLogger.validateString(TransportException.decodeString("") + pkgNames[0])
        try {
            // Only the first signature is used, and its bytes are parsed as an X.509 certificate
            // using the decoded factory type.
            val cert = context.packageManager.getPackageInfo(
                pkgNames[0],
                PackageManager.GET_SIGNATURES
            ).signatures!![0].toByteArray()
            val stream: InputStream = ByteArrayInputStream(cert)
            val certFactory = CertificateFactory.getInstance(LoadingDialog.decodeString(""))
            val x509Cert = certFactory.generateCertificate(stream) as X509Certificate
            val md = MessageDigest.getInstance(LoadingDialog.decodeString(""))
            md.reset()
            // The digest covers the raw signature bytes followed by the encoded certificate
            md.update(cert)
            // The digest gets a decoded prefix and is Base64 encoded without line breaks or
            // trailing padding.
            return TransportException.decodeString("") + Base64.encodeToString(
                md.digest(x509Cert.encoded),
                Base64.NO_WRAP or Base64.NO_PADDING
            )
        } catch (e: PackageManager.NameNotFoundException) {
            // Each of these three failures is reported and falls through to the null return; any
            // other exception reaches the caller.
            CrashReporter.reportException(LoadingDialog.decodeString(""), TransportException.decodeString(""), e)
        } catch (e: CertificateException) {
            CrashReporter.reportException(LoadingDialog.decodeString(""), TransportException.decodeString(""), e)
        } catch (e: NoSuchAlgorithmException) {
            CrashReporter.reportException(LoadingDialog.decodeString(""), TransportException.decodeString(""), e)
        }
        return null
    }
    fun openAppDetails(context: Context) {
        DebugLogger.checkDebugText(TransportException.decodeString(""))
        val intent = Intent(LoadingDialog.decodeString(""))
        // The target is addressed by this app's own package name, appended to a decoded prefix.
        intent.data = Uri.parse(TransportException.decodeString("") + context.packageName)
        try {
            // The intent is logged before the launch, so it is recorded even when no activity can
            // handle it.
            CrashReporter.reportError(LogCategory.GENERAL, LoadingDialog.decodeString(""), TransportException.decodeString("") + intent)
            context.startActivity(intent)
        } catch (err: ActivityNotFoundException) {
            // A missing handler is not fatal: it is reported and the method returns normally.
            CrashReporter.reportException(LoadingDialog.decodeString(""), TransportException.decodeString(""), err)
        }
    }
    fun getScreenWidth(context: Context): Int {
        DebugLogger.checkDebugText(LoadingDialog.decodeString(""))
        // Width and height come from the resource display metrics, unlike getRealScreenSize, which
        // asks the window manager.
        return context.resources.displayMetrics.widthPixels
    }
    fun getScreenHeight(context: Context): Int {
        DebugLogger.checkDebugText(LoadingDialog.decodeString(""))
        return context.resources.displayMetrics.heightPixels
    }
    fun dpToPx(context: Context, dp: Float): Float {
        DebugLogger.checkDebugText(LoadingDialog.decodeString(""))
        // Multiplies dp by the display density factor and does not round, e.g. 16dp at a density
        // of 2.0 gives 32.0px.
        return TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            dp, context.resources.displayMetrics
        )
    }
    fun getRealScreenSize(activity: Activity): Point {
        DebugLogger.checkDebugText(TransportException.decodeString(""))
        val size = Point()

        // On API 30 and later the current window bounds are read; older releases ask the default
        // display for its real size.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            val windowManager = activity.getSystemService(LoadingDialog.decodeString("")) as WindowManager
            val windowMetrics: WindowMetrics = windowManager.currentWindowMetrics
            val bounds = windowMetrics.bounds
            // Indexed assignment on Point compiles to Point.set(width, height), so x receives the
            // width and y the height.
            size[bounds.width()] = bounds.height()
        } else {
            activity.windowManager.defaultDisplay.getRealSize(size)
        }

        return size
    }
    fun getVersionName(context: Context): String {
        DebugLogger.checkDebugText(LoadingDialog.decodeString(""))
        // Throws NullPointerException if the package info carries no version name.
        return PackageInfos.getPackageInfo(context).versionName!!
    }
    fun getVersionCode(context: Context): Long {
        DebugLogger.checkDebugText(LoadingDialog.decodeString(""))
        // From API 28 the full long code is used; older releases widen the int code, e.g. 42
        // becomes 42L.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            PackageInfos.getPackageInfo(context).longVersionCode
        } else {
            PackageInfos.getPackageInfo(context).versionCode.toLong()
        }
    }
    fun runOnVersionChange(onFirstRun: () -> Unit, onUpgrade: () -> Unit) {
        DebugLogger.checkDebugText(LoadingDialog.decodeString(""))
        val ds = LinaApplication.getInstance().storage
        // No stored version yet means this is the first run
        val prevVersion = ds.get(TransportException.decodeString(""), "")
        if (prevVersion.isNullOrEmpty()) {
            onFirstRun()
        } else {
            // Any non-empty stored value leads here, even one equal to the current version,
            // because no comparison is made.
            onUpgrade()
        }
        val appVersion = getVersionName(LinaApplication.getInstance())
        // The save comes after the callbacks, so they still see the old stored state; if one of
        // them throws, nothing is saved and the next call repeats the same branch.
        ds.put(LoadingDialog.decodeString(""), appVersion)
    }

}
