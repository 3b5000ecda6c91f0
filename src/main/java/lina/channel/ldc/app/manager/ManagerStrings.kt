/*
 * decode forwards any object to TransportException.decodeString and returns that result unchanged.
 */
package lina.channel.ldc.app.manager

// Hidden strings of this class share the decoder of TransportException
object ManagerStrings {
    @JvmStatic
    fun decode(obj: Any): String = TransportException.decodeString(obj)
}
