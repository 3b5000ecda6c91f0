// Stand-in for the TMS push SDK's badge settings.
package com.tms.sdk.common.util

class BadgeConfig private constructor(
    val notificationBadgeEnabled: Boolean,
    val launcherBadgeEnabled: Boolean,
    val launcherBadgeAutoUpdateEnabled: Boolean,
    val launcherBadgeAutoClearEnabled: Boolean,
) {
    class Builder {
        private var notification = false
        private var launcher = false
        private var autoUpdate = false
        private var autoClear = false

        fun setNotificationBadgeEnabled(enabled: Boolean) = apply { notification = enabled }
        fun setLauncherBadgeEnabled(enabled: Boolean) = apply { launcher = enabled }
        fun setLauncherBadgeAutoUpdateEnabled(enabled: Boolean) = apply { autoUpdate = enabled }
        fun setLauncherBadgeAutoClearEnabled(enabled: Boolean) = apply { autoClear = enabled }
        fun create() = BadgeConfig(notification, launcher, autoUpdate, autoClear)
    }
}
