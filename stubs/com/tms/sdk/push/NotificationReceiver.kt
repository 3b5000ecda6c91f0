// Stand-in for the TMS push SDK: the receiver of a push broadcast (the app's event listener set in its
// NotificationConfig). It reads the message from the intent, keeps it in the inbox, as the push server would, and
// shows it as a notification whose click opens the app's click activity.
package com.tms.sdk.push

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.tms.sdk.TMS
import com.tms.sdk.api.APIResult
import com.tms.sdk.api.request.ReadMsg
import com.tms.sdk.bean.Msg
import com.tms.sdk.bean.PushMsg

open class NotificationReceiver : BroadcastReceiver() {

    lateinit var pushMsg: PushMsg
    private var context: Context? = null

    override fun onReceive(context: Context?, intent: Intent?) {
        this.context = context
        pushMsg = PushMsg.from(intent)
        val id = pushMsg.msgId ?: return
        val tms = TMS.getInstance(context!!)
        tms.addMessage(
            Msg(id, pushMsg.category ?: "", pushMsg.notiTitle ?: "", pushMsg.notiMsg ?: "", pushMsg.appLink ?: "",
                pushMsg.msgType ?: "", System.currentTimeMillis().toString())
        )
        tms.showNotification(pushMsg, intent!!)
    }

    fun requestReadMsg(callback: (APIResult) -> Unit) = ReadMsg(context).request(pushMsg.msgId, callback)
}
