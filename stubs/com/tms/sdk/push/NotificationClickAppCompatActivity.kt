// Stand-in for the TMS push SDK: the activity a notification click opens, with the clicked message.
package com.tms.sdk.push

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.tms.sdk.api.APIResult
import com.tms.sdk.api.request.ReadMsg
import com.tms.sdk.bean.PushMsg

open class NotificationClickAppCompatActivity : AppCompatActivity() {

    lateinit var pushMsg: PushMsg

    override fun onCreate(savedInstanceState: Bundle?) {
        pushMsg = PushMsg.from(intent)
        super.onCreate(savedInstanceState)
    }

    fun requestReadMsg(callback: (APIResult) -> Unit) = ReadMsg(this).request(pushMsg.msgId, callback)
}
