/*
 * An Exception that carries only a message; the companion's decode forwards any object to
 * ConfigException.decodeString.
 */
package lina.channel.ldc.app.manager

class PluginLoadException(message: String) : Exception(message) {

    companion object {
        // Hidden strings of this class share the decoder of ConfigException
        @JvmStatic
        fun decode(obj: Any): String = ConfigException.decodeString(obj)
    }

}
