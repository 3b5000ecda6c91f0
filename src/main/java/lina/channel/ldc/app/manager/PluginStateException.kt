/*
 * An Exception that carries only a message; the companion's decode forwards any object to
 * ZipException.decodeString.
 */
package lina.channel.ldc.app.manager

class PluginStateException(message: String) : Exception(message) {

    companion object {
        // Hidden strings of this class share the decoder of ZipException
        @JvmStatic
        fun decode(obj: Any): String = ZipException.decodeString(obj)
    }

}
