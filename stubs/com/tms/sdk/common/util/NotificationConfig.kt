// Stand-in for the TMS push SDK's notification settings: how a notification shows, which receiver hears of
// push events and which activity a click opens.
package com.tms.sdk.common.util

class NotificationConfig private constructor(builder: Builder) {
    val expandable = builder.expandable
    val ring = builder.ring
    val vibrate = builder.vibrate
    val groupable = builder.groupable
    val stackable = builder.stackable
    val wakeLockScreen = builder.wakeLockScreen
    val showThumbnail = builder.showThumbnail
    val showLargeIconWhenExpanded = builder.showLargeIconWhenExpanded
    val eventAction = builder.eventAction
    val eventListener = builder.eventListener
    val clickAction = builder.clickAction
    val clickActivity = builder.clickActivity

    class Builder {
        internal var expandable = false
        internal var ring = false
        internal var vibrate = false
        internal var groupable = false
        internal var stackable = false
        internal var wakeLockScreen = false
        internal var showThumbnail = false
        internal var showLargeIconWhenExpanded = false
        internal var eventAction: String? = null
        internal var eventListener: Class<*>? = null
        internal var clickAction: String? = null
        internal var clickActivity: Class<*>? = null

        fun setExpandable(b: Boolean) = apply { expandable = b }
        fun setRing(b: Boolean) = apply { ring = b }
        fun setVibrate(b: Boolean) = apply { vibrate = b }
        fun setGroupable(b: Boolean) = apply { groupable = b }
        fun setStackable(b: Boolean) = apply { stackable = b }
        fun setWakeLockScreen(b: Boolean) = apply { wakeLockScreen = b }
        fun setShowThumbnail(b: Boolean) = apply { showThumbnail = b }
        fun setShowLargeIconWhenExpanded(b: Boolean) = apply { showLargeIconWhenExpanded = b }
        fun setEventListener(action: String?, receiver: Class<*>?) = apply { eventAction = action; eventListener = receiver }
        fun setActivityToMoveWhenClick(action: String?, activity: Class<*>?) = apply { clickAction = action; clickActivity = activity }
        fun create() = NotificationConfig(this)
    }
}
