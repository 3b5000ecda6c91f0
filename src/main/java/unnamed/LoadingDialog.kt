/*
 * Wraps a single LoadingProgressDialog created per instance. show() and dismiss() check isShowing
 * first, so repeated calls do nothing.
 */
package unnamed

import android.content.Context
import lina.channel.ldc.app.manager.PluginLoadException

class LoadingDialog(context: Context) {

    private val dialog = LoadingProgressDialog(context)

    fun show() {
        DebugLogger.checkDebugText(PluginLoadException.decode(""))
        if (!dialog.isShowing) dialog.show()
    }

    fun dismiss() {
        DebugLogger.checkDebugText(DelayedTimer.decodeString(""))
        if (dialog.isShowing) dialog.dismiss()
    }

    companion object {
        @JvmStatic
        fun decode(input: Any): String = decodeString(input)

        // XOR-decodes a string from its end, alternating two keys
        @JvmStatic
        fun decodeString(input: Any): String {
            // Same end-first walk as in CommonDialog, with key 8 for the last char and 0x57 for
            // the one before it; for a length of 4, indexes 3 and 1 use 8 and indexes 2 and 0 use
            // 0x57.
            val s = input as String
            val n = s.length
            val result = CharArray(n)
            var i = n - 1
            while (i >= 0) {
                result[i] = (s[i].code xor 8).toChar()
                val j = i - 1
                if (j < 0) {
                    break
                }
                result[j] = (s[j].code xor 0x57).toChar()
                i = j - 1
            }
            return String(result)
        }
    }

}
