/*
 * Returns the running app's own package info with no extra flags. It picks the long-flags overload
 * on API 33 and up, and the older int-flags overload below that.
 */
package unnamed

import android.content.Context
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.os.Build

object PackageInfos {
    fun getPackageInfo(context: Context): PackageInfo {
        // The PackageInfoFlags overload exists only from TIRAMISU, so older devices must take the
        // int path.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.packageManager
                .getPackageInfo(
                    context.packageName,
                    PackageManager.PackageInfoFlags.of(0L)
                )
        } else {
            context.packageManager
                .getPackageInfo(
                    context.packageName,
                    0
                )
        }
    }
}
