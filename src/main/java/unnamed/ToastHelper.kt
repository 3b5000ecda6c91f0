/*
 * Shows toasts from either a plain string or a string resource, with a short or caller-given
 * duration, using the context it was built with. Each call first passes a string built from its
 * arguments to DebugLogger. The companion also holds a character-wise XOR decoder for strings.
 */
package unnamed

import android.content.Context
import android.widget.Toast

import androidx.annotation.StringRes

import lina.channel.ldc.app.manager.ConfigException
import lina.channel.ldc.app.manager.TransportException

class ToastHelper(private val appContext: Context) {
    fun showToast(text: String) {
        DebugLogger.validateString((TransportException.decodeString("")+text))
        Toast.makeText(appContext, text, Toast.LENGTH_SHORT).show()
    }

    /**
     * The duration is handed to Toast unchanged. The single-argument forms use LENGTH_SHORT.
     */
    fun showToast(text: String, duration: Int) {
        DebugLogger.validateString((TransportException.decodeString("")+text+ ConfigException.decodeString("")+duration))
        Toast.makeText(appContext, text, duration).show()
    }

    /**
     * The resource overloads pass the numeric id, not the resolved text, to DebugLogger.
     */
    fun showToast(@StringRes resId: Int) {
        DebugLogger.validateString((TransportException.decodeString("")+resId))
        Toast.makeText(appContext, resId, Toast.LENGTH_SHORT).show()
    }

    fun showToast(@StringRes resId: Int, duration: Int) {
        DebugLogger.validateString((ConfigException.decodeString("")+resId+ TransportException.decodeString("")+duration))
        Toast.makeText(appContext, resId, duration).show()
    }

    companion object {
        @JvmStatic
        fun decode(enc: Any): String = xorDecode(enc)

        // Decodes from the end, XOR-ing characters with two alternating keys
        @JvmStatic
        fun xorDecode(enc: Any): String {
            // Any non-String argument fails this cast with ClassCastException.
            val str = enc as String
            val chars = CharArray(str.length)
            val k1 = 0x4a
            val k2 = 0x6f
            // Walks from the last index down two at a time. The character at i uses k2 and the one
            // before it uses k1, so for length 3 indices 2 and 0 use k2 and index 1 uses k1. Which
            // key a position gets therefore depends on whether the length is odd or even.
            var i = str.length - 1
            while (i >= 0) {
                chars[i] = (str[i].toInt() xor k2).toChar()
                val next = i - 1
                // Stops when index 0 was just handled with k2, which happens on odd lengths.
                if (next < 0) {
                    break
                }
                chars[next] = (str[next].toInt() xor k1).toChar()
                i = next - 1
            }
            return String(chars)
        }
    }
}
