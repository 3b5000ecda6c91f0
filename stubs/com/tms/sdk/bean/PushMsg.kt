// Stand-in for the TMS push SDK: a received push message, read from the push intent's extras.
package com.tms.sdk.bean

import android.content.Intent

class PushMsg(
    val msgId: String?,
    val notiTitle: String?,
    val notiMsg: String?,
    val notiImg: String?,
    val message: String?,
    val sound: String?,
    val msgType: String?,
    val category: String?,
    val style: String?,
    val frameDelayTime: String?,
    val notificationId: Int,
    val thumbnail: String?,
    val colorize: String?,
    val data: String,
    val contents: String?,
    val appLink: String?,
) {
    override fun toString() = "PushMsg(msgId=$msgId, title=$notiTitle, message=$notiMsg, appLink=$appLink)"

    companion object {
        @JvmStatic
        fun from(intent: Intent?): PushMsg {
            fun s(key: String) = intent?.getStringExtra(key)
            return PushMsg(
                s("msgId"), s("notiTitle"), s("notiMsg"), s("notiImg"), s("message"), s("sound"), s("msgType"),
                s("category"), s("style"), s("frameDelayTime"), intent?.getIntExtra("notificationId", 0) ?: 0,
                s("thumbnail"), s("colorize"), s("data") ?: "{}", s("contents"), s("appLink"),
            )
        }
    }
}
