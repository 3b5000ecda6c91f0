/*
 * Handles a tap on a push notification by forwarding it and closing at once. It reads the message
 * supplied by the base activity and logs its link, id and JSON form. It then opens MainActivity
 * through a PendingIntent carrying that JSON in an extra, asks for the message to be marked read
 * and finishes without ever staying on screen.
 */
package lina.channel.ldc.app.push

import android.app.PendingIntent
import android.content.Intent
import android.os.Build
import android.os.Bundle
import com.tms.sdk.push.NotificationClickAppCompatActivity
import lina.channel.ldc.app.manager.ConfigException
import lina.channel.ldc.app.manager.TokenException
import lina.channel.ldc.app.ui.MainActivity
import unnamed.DebugLogger
import unnamed.MessageJsonMapper

class PushClickActivity : NotificationClickAppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        DebugLogger.checkDebugText(ConfigException.decodeString(""))
        val link = pushMsg.appLink
        val pushId = pushMsg.msgId
        DebugLogger.validateString(TokenException.decodeString("") + link + ConfigException.decodeString("") + pushId + TokenException.decodeString("") + pushMsg + ConfigException.decodeString("") +
                MessageJsonMapper.toPushJson(pushMsg))
        // From Android 12 (API 31) a PendingIntent must state its mutability, so FLAG_MUTABLE is
        // added there. FLAG_UPDATE_CURRENT makes an existing matching PendingIntent take this
        // intent's extras.
        val flag =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) (PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE) else PendingIntent.FLAG_UPDATE_CURRENT

        // Passing 0 for both animations, together with FLAG_ACTIVITY_NO_ANIMATION below, hides
        // this short-lived activity during the hand-off.
        overridePendingTransition(0, 0)

        PendingIntent.getActivity(
            this,
            0,
            with(
                Intent(
                    this,
                    MainActivity::class.java
                )
            ) {
                addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION)
                putExtra(
                    ConfigException.decodeString(""),
                    MessageJsonMapper.toPushJson(pushMsg).toString()
                )
            },
            flag
        ).send()

        // The callback only logs whether the read request reported success; the activity finishes
        // without waiting for it.
        requestReadMsg {
            DebugLogger.validateMessage(TokenException.decodeString("") + it.isSuccess())
        }
        finish()
    }
}
