/*
 * decode forwards any object to UploadException.decodeString and returns that result unchanged.
 */
package lina.channel.ldc.app.manager

// Hidden strings of this class share the decoder of UploadException
object StringDecoder {
    @JvmStatic
    fun decode(obj: Any): String = UploadException.decodeString(obj)
}
