/*
 * Passes every notification broadcast to the base receiver unchanged, then writes one debug line
 * afterwards.
 */
package lina.channel.ldc.app.push

import android.content.Context
import android.content.Intent
import com.tms.sdk.push.NotificationReceiver
import lina.channel.ldc.app.manager.ReadException
import unnamed.DebugLogger

class PushLogReceiver : NotificationReceiver() {
    override fun onReceive(context: Context?, intent: Intent?) {
        super.onReceive(context, intent)
        DebugLogger.checkDebugText(ReadException.decodeString(""))
    }
}
