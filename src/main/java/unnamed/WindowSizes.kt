/*
 * Measures the screen and system bars, and sets the status-bar colour and icon style. On API 30
 * and up it reads the current window metrics and insets, and below that it uses DisplayMetrics and
 * dimension resources. getScreenSize subtracts the status and navigation bar heights from the full
 * height, while getRawSize returns the bounds unchanged. On older devices the usable size relies
 * on the two bar-height helpers. setStatusBarColor sets the colour and then hands off to
 * setLightStatusBar for icon contrast.
 */
package unnamed

import android.app.Activity
import android.content.Context
import android.os.Build
import android.util.DisplayMetrics
import android.util.Size
import android.view.View
import android.view.WindowInsetsController
import android.view.WindowManager

import androidx.annotation.ColorRes
import androidx.core.content.ContextCompat
import androidx.core.view.WindowInsetsCompat

object WindowSizes {
    fun getScreenSize(context: Context): Size? {
        DebugLogger.checkDebugText(AppIronAuthenticator.decryptString(""))
        // The cast assumes the looked-up system service is a WindowManager.
        val windowManager = context.getSystemService(LoadingDialog.decodeString("")) as WindowManager
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            val insetsSystem =
                windowManager.currentWindowMetrics.windowInsets.getInsets(WindowInsetsCompat.Type.statusBars())
            val insetsNavigation =
                windowManager.currentWindowMetrics.windowInsets.getInsets(WindowInsetsCompat.Type.navigationBars())
            // Only the height is reduced. For example, bounds of 1080x2400 with a 63 px status bar
            // and a 126 px navigation bar give 1080x2211, and the width stays unchanged even when
            // the bars sit at the side.
            return Size(
                windowManager.currentWindowMetrics.bounds.width(),
                windowManager.currentWindowMetrics.bounds.height() - insetsSystem.top - insetsNavigation.bottom
            )
        } else {
            // On the older path the default display's metrics are used, and the bar heights come
            // from the helpers below, which read dimension resources rather than live insets.
            val dm = DisplayMetrics()
            windowManager.defaultDisplay.getMetrics(dm)
            return Size(
                dm.widthPixels,
                dm.heightPixels - getStatusBarHeight(context) - getNavigationBarHeight(context)
            )
        }
    }

    fun getRawSize(context: Context): Size? {
        DebugLogger.checkDebugText(AppIronAuthenticator.decryptString(""))
        val windowManager = context.getSystemService(LoadingDialog.decodeString("")) as WindowManager
        // The window bounds include the areas under the system bars, so no insets are removed
        // here.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            Size(
                windowManager.currentWindowMetrics.bounds.width(),
                windowManager.currentWindowMetrics.bounds.height()
            )
        } else {
            val dm = DisplayMetrics()
            windowManager.defaultDisplay.getMetrics(dm)
            Size(dm.widthPixels, dm.heightPixels)
        }
    }

    fun getStatusBarHeight(context: Context): Int {
        DebugLogger.checkDebugText(LoadingDialog.decodeString(""))
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            val windowManager =
                context.getSystemService(AppIronAuthenticator.decryptString("")) as WindowManager
            val insets =
                windowManager.currentWindowMetrics.windowInsets.getInsets(WindowInsetsCompat.Type.statusBars())
            // This is the top inset of the status bars, which is 0 while the status bar is hidden.
            return insets.top
        } else {
            var statusBarHeight = 0
            // Looks a dimension up by name, type and package. getIdentifier returns 0 when nothing
            // matches, so the height then stays 0.
            val resourceId = context.resources.getIdentifier(
                LoadingDialog.decodeString(""),
                AppIronAuthenticator.decryptString(""),
                LoadingDialog.decodeString("")
            )
            if (resourceId > 0) {
                statusBarHeight = context.resources.getDimensionPixelSize(resourceId)
            }
            return statusBarHeight
        }
    }

    fun getNavigationBarHeight(context: Context): Int {
        DebugLogger.checkDebugText(AppIronAuthenticator.decryptString(""))
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            val windowManager = context.getSystemService(LoadingDialog.decodeString("")) as WindowManager
            val insets =
                windowManager.currentWindowMetrics.windowInsets.getInsets(WindowInsetsCompat.Type.navigationBars())
            // Only the bottom inset is read, so a navigation bar docked at the side yields 0.
            return insets.bottom
        } else {
            var navigationBarHeight = 0
            val resourceId = context.resources.getIdentifier(
                AppIronAuthenticator.decryptString(""),
                LoadingDialog.decodeString(""),
                AppIronAuthenticator.decryptString("")
            )
            if (resourceId > 0) {
                navigationBarHeight = context.resources.getDimensionPixelSize(resourceId)
            }
            return navigationBarHeight
        }
    }

    /**
     * color is a resource id resolved through ContextCompat, not a packed colour value.
     */
    fun setStatusBarColor(activity: Activity, @ColorRes color: Int, isLight: Boolean) {
        DebugLogger.validateMessage(LoadingDialog.decodeString("") + color + AppIronAuthenticator.decryptString("") + isLight)
        activity.window.statusBarColor = ContextCompat.getColor(activity, color)
        setLightStatusBar(activity, isLight)
    }

    private fun setLightStatusBar(
        activity: Activity,
        isLight: Boolean
    ) {
        DebugLogger.validateMessage(LoadingDialog.decodeString("") + isLight)
        val window = activity.window
        // Only the light-status-bars bit is changed, because the mask passed as the second
        // argument leaves the other appearance flags alone. A null insetsController skips the
        // change.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            if (isLight) {
                window
                    .insetsController?.setSystemBarsAppearance(
                    WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS,
                    WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS
                )
            } else {
                window
                    .insetsController?.setSystemBarsAppearance(
                    0,
                    WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS
                )
            }
        } else {
            // This path rebuilds systemUiVisibility from zero and replaces the whole value, so
            // other flags set on the decor view are cleared. With isLight true it also turns on
            // light navigation-bar icons from O.
            var systemUiVis = 0
            if (isLight) {
                systemUiVis = systemUiVis or View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    systemUiVis = systemUiVis or View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR
                }
            }

            // 更新状态栏和导航栏样式
            window.decorView.systemUiVisibility = systemUiVis
        }
    }
}
