/*
 * Registers, sends and unregisters app-private broadcasts keyed by a ReceiverAction; a null
 * context makes every call do nothing.
 */
package unnamed

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import androidx.core.content.ContextCompat

// Broadcasts inside the app (not exported) for the web screen's ReceiverActions.
object BroadcastManager {

    @JvmStatic
    fun register(context: Context?, action: ReceiverAction, receiver: BroadcastReceiver) {
        context ?: return
        // RECEIVER_NOT_EXPORTED keeps other apps from delivering to this receiver.
        ContextCompat.registerReceiver(context, receiver, IntentFilter(action.key), ContextCompat.RECEIVER_NOT_EXPORTED)
    }

    @JvmStatic
    fun send(context: Context?, action: ReceiverAction, data: String?) {
        context ?: return
        // Limiting the intent to this package keeps other apps from receiving it; the data travels
        // in an extra named after the action key.
        context.sendBroadcast(Intent(action.key).setPackage(context.packageName).putExtra(action.key, data))
    }

    @JvmStatic
    fun unregister(context: Context?, receiver: BroadcastReceiver) {
        context?.unregisterReceiver(receiver)
    }
}
