/*
 * Runs on each notification broadcast after the base receiver has handled it. It logs the
 * message's link, id and contents, then launches MainActivity with the message serialized to JSON
 * in an extra, using the same PendingIntent pattern as the click activity. Unlike that activity,
 * it starts from the receiver's context without the no-animation flag and has nothing to finish.
 * Finally it asks for the message to be marked read and logs the result.
 */
package lina.channel.ldc.app.push

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import com.tms.sdk.push.NotificationReceiver
import lina.channel.ldc.app.manager.UploadException
import lina.channel.ldc.app.ui.MainActivity
import unnamed.AppIronAuthenticator
import unnamed.DebugLogger
import unnamed.MessageJsonMapper

class PushNotificationReceiver : NotificationReceiver() {

    override fun onReceive(context: Context?, intent: Intent?) {
        super.onReceive(context, intent)
        DebugLogger.checkDebugText(UploadException.decodeString(""))
        val link = pushMsg.appLink
        val pushId = pushMsg.msgId
        DebugLogger.validateString(AppIronAuthenticator.decryptString("") + link + UploadException.decodeString("") + pushId + AppIronAuthenticator.decryptString("") + pushMsg)
        //푸시 메시지 관리

        val flag =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) (PendingIntent.FLAG_MUTABLE or PendingIntent.FLAG_UPDATE_CURRENT) else PendingIntent.FLAG_UPDATE_CURRENT

        PendingIntent.getActivity(
            context,
            0,
            with(
                Intent(
                    context,
                    MainActivity::class.java
                )
            ) {
                putExtra(
                    UploadException.decodeString(""),
                    MessageJsonMapper.toPushJson(pushMsg).toString()
                )
            },
            flag
        ).send()
        
        // The read request runs asynchronously; onReceive returns before the callback logs its
        // success flag.
        requestReadMsg {
            DebugLogger.validateMessage(AppIronAuthenticator.decryptString("") + it.isSuccess())
        }
    }
}
