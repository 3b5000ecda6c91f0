/*
 * Wraps one private SharedPreferences file for typed reads and writes of String, Int, Boolean,
 * Float and Long values. A single editor is created up front and shared by put and remove, each of
 * which applies at once, while reads go straight to the preferences. Every call first passes a
 * string built from its key and value to DebugLogger.
 */
package unnamed

import android.annotation.SuppressLint
import android.content.Context
import android.content.SharedPreferences

import lina.channel.ldc.app.manager.TokenException
import lina.channel.ldc.app.manager.WriteException

class PrefsStore(context: Context) {
    private val prefs: SharedPreferences
    private val editor: SharedPreferences.Editor

    init {
        // The application context is used so the store does not hold an activity. The file name is
        // taken from EMPTY.
        prefs = context.applicationContext.getSharedPreferences(EMPTY, Context.MODE_PRIVATE)
        editor = prefs.edit()
    }

    /**
     * Stages the value under tag, chosen by its runtime type, then applies. Any other type throws
     * UnsupportedOperationException before anything is staged for this call.
     */
    @SuppressLint("CommitPrefEdits")
    fun put(tag: String, value: Any) {
        DebugLogger.validateString(WriteException.decodeString("") + tag + TokenException.decodeString("") + value)
        when (value) {
            is String -> editor.putString(tag, value)
            is Int -> editor.putInt(tag, value)
            is Boolean -> editor.putBoolean(tag, value)
            is Float -> editor.putFloat(tag, value)
            is Long -> editor.putLong(tag, value)
            else -> throw UnsupportedOperationException()
        }
        editor.apply()
    }

    /**
     * The type of default picks the getter, and the result is cast back to T. A null or
     * unsupported default throws UnsupportedOperationException, and a key stored under a different
     * type makes the SharedPreferences getter throw ClassCastException.
     */
    @Suppress("UNCHECKED_CAST")
    operator fun <T> get(tag: String, default: T): T {
        DebugLogger.validateString(WriteException.decodeString("") + tag + TokenException.decodeString("") + default)
        return when (default) {
            is String -> prefs.getString(tag, default)
            is Int -> prefs.getInt(tag, default)
            is Boolean -> prefs.getBoolean(tag, default)
            is Float -> prefs.getFloat(tag, default)
            is Long -> prefs.getLong(tag, default)
            else -> throw UnsupportedOperationException()
        } as T
    }

    /**
     * Removes the key and applies at once. A key that is not present changes nothing.
     */
    @SuppressLint("CommitPrefEdits")
    fun remove(key: String) {
        DebugLogger.validateString(TokenException.decodeString("") + key)
        editor.remove(key)
        editor.apply()
    }

    companion object {
        private const val EMPTY = ""
    }
}
