// Stand-in for the TMS push SDK (and the push server behind it, which can't be had here): it keeps on the
// device what the server would keep (token, device, login, consent flags, messages and their read flags).
package com.tms.sdk

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Build
import androidx.core.app.NotificationCompat
import com.tms.sdk.bean.Msg
import com.tms.sdk.bean.PushMsg
import com.tms.sdk.common.util.BadgeConfig
import com.tms.sdk.common.util.NotificationConfig
import org.json.JSONArray
import org.json.JSONObject

class TMS private constructor(context: Context) {

    internal val appContext: Context = context.applicationContext
    internal val prefs: SharedPreferences = context.applicationContext.getSharedPreferences("tms_sdk", Context.MODE_PRIVATE)

    fun setPushToken(token: String?) {
        prefs.edit().putString("token", token).apply()
    }

    val pushToken: String? get() = prefs.getString("token", null)

    val allMsgsCount: Int get() = messages().size

    val allOfUnreadCount: Int get() = messages().count { it.readYn != "Y" }

    internal fun messages(): List<Msg> {
        val array = JSONArray(prefs.getString("messages", "[]"))
        return (0 until array.length()).map { Msg.fromJson(array.getJSONObject(it)) }
    }

    internal fun saveMessages(list: List<Msg>) {
        prefs.edit().putString("messages", JSONArray(list.map { it.toJson() }).toString()).apply()
    }

    internal fun addMessage(msg: Msg) = saveMessages(messages().filter { it.msgId != msg.msgId } + msg)

    // Shows a received message as a notification; its click opens the activity set in the NotificationConfig
    // (with its action), carrying the push's extras.
    internal fun showNotification(msg: PushMsg, push: Intent) {
        val config = notificationConfig
        val manager = appContext.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(NotificationChannel(CHANNEL_ID, "Push", NotificationManager.IMPORTANCE_HIGH))
        }
        val click = Intent(config?.clickAction).putExtras(push)
        config?.clickActivity?.let { click.setClass(appContext, it) } ?: click.setPackage(appContext.packageName)
        val id = if (msg.notificationId != 0) msg.notificationId else msg.msgId.hashCode()
        val flags = PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        var defaults = 0
        if (config?.ring == true) defaults = defaults or Notification.DEFAULT_SOUND
        if (config?.vibrate == true) defaults = defaults or Notification.DEFAULT_VIBRATE
        val builder = NotificationCompat.Builder(appContext, CHANNEL_ID)
            .setSmallIcon(appContext.applicationInfo.icon)
            .setContentTitle(msg.notiTitle)
            .setContentText(msg.notiMsg)
            .setDefaults(defaults)
            .setAutoCancel(true)
            .setContentIntent(PendingIntent.getActivity(appContext, id, click, flags))
        if (config?.expandable == true) builder.setStyle(NotificationCompat.BigTextStyle().bigText(msg.notiMsg))
        manager.notify(id, builder.build())
    }

    class Builder {
        private var debugEnabled = false
        private var debugTag: String? = null
        private var privateEnabled = false
        private var senderId: String? = null
        private var appKey: String? = null
        private var serverUrl: String? = null
        private var badgeConfig: BadgeConfig? = null
        private var notificationConfig: NotificationConfig? = null

        fun setDebugEnabled(enabled: Boolean) = apply { debugEnabled = enabled }
        fun setDebugTag(tag: String?) = apply { debugTag = tag }
        fun setPrivateEnabled(enabled: Boolean) = apply { privateEnabled = enabled }
        fun setFirebaseSenderId(id: String?) = apply { senderId = id }
        fun setServerAppKey(key: String?) = apply { appKey = key }
        fun setServerUrl(url: String?) = apply { serverUrl = url }
        fun setBadgeConfig(config: BadgeConfig?) = apply { badgeConfig = config }
        fun setNotificationConfig(config: NotificationConfig?) = apply { notificationConfig = config }

        fun build(context: Context): TMS {
            val tms = getInstance(context)
            tms.prefs.edit().putString("app_key", appKey).putString("sender_id", senderId)
                .putString("server_url", serverUrl).apply()
            tms.notificationConfig = notificationConfig
            tms.badgeConfig = badgeConfig
            return tms
        }
    }

    var notificationConfig: NotificationConfig? = null
        internal set
    var badgeConfig: BadgeConfig? = null
        internal set

    companion object {
        private const val CHANNEL_ID = "tms_push"
        private val instances = HashMap<Context, TMS>()

        // One instance per application (a new application, as in each test, gets its own; a late call
        // for an earlier one doesn't replace it).
        @JvmStatic
        fun getInstance(context: Context): TMS =
            synchronized(instances) { instances.getOrPut(context.applicationContext) { TMS(context) } }
    }
}
