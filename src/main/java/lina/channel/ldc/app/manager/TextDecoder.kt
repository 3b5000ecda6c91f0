/*
 * decode forwards any object to WriteException.decodeString and returns that result unchanged.
 */
package lina.channel.ldc.app.manager

// Hidden strings of this class share the decoder of WriteException
object TextDecoder {
    @JvmStatic
    fun decode(obj: Any): String = WriteException.decodeString(obj)
}
